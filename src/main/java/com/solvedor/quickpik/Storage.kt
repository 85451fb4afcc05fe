/*
 * Keeps the app's login identity, PIN, onboarding flag and server address in one private
 * SharedPreferences file, and mirrors identity state into Crashlytics. init must run before any
 * property is read or written, because every accessor goes through the lateinit STORAGE. Each
 * nullable setter removes its key on null and writes the value otherwise. Most setters save with
 * commit, which blocks until the value is written, while onboardingComplete and apiUrl use apply,
 * which saves in the background.
 */
package com.solvedor.quickpik

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.crashlytics.FirebaseCrashlytics

object Storage {

    private const val SHORT_ID = "shortID"
    private const val LONG_ID = "longID"
    private const val TOKEN = "token"
    private const val PIN = "pin"
    private const val API_URL = "apiUrl"
    private const val ONBOARDING_COMPLETE = "ONBOARDING_COMPLETE"

    private const val DEFAULT_API_URL = "https://api.example"

    /**
     * Set only by init; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var STORAGE: SharedPreferences

    /**
     * Registration is judged solely by a stored PIN, so a token or short ID alone does not count.
     */
    fun isRegisteredUser() = pin != null

    /**
     * Drops every key in one synchronous write.
     */
    fun clear() {
        STORAGE.edit().clear().commit()
    }

    internal var longId: String?
        get() {
            return STORAGE.getString(LONG_ID, null)
        }
        set(longId) {
            if (longId == null) STORAGE.edit()?.remove(LONG_ID)?.commit()
            else STORAGE.edit()?.putString(LONG_ID, longId)?.commit()
        }

    internal var shortId: String?
        get() {
            return STORAGE.getString(SHORT_ID, null)
        }
        set(shortId) {
            if (shortId == null){
                STORAGE.edit()?.remove(SHORT_ID)?.commit()
                // The crash-report user ID follows the stored short ID and becomes NONE when the
                // ID is cleared.
                FirebaseCrashlytics.getInstance().setUserId("NONE")
            } else {
                STORAGE.edit()?.putString(SHORT_ID, shortId)?.commit()
                FirebaseCrashlytics.getInstance().setUserId(shortId)
            }
        }

    // Crash reports only record whether a token is stored, never its value.
    internal var token: String?
        get() {
            return STORAGE.getString(TOKEN, null)
        }
        set(token) {
            if (token == null) {
                STORAGE.edit()?.remove(TOKEN)?.commit()
                FirebaseCrashlytics.getInstance().setCustomKey("token","NONE")
            }
            else {
                STORAGE.edit()?.putString(TOKEN, token)?.commit()
                FirebaseCrashlytics.getInstance().setCustomKey("token","SET")
            }
        }

    // Crash reports only record whether a PIN is stored, never its value.
    internal var pin: String?
        get() {
            return STORAGE.getString(PIN, null)
        }
        set(pin) {
            if (pin == null) {
                STORAGE.edit()?.remove(PIN)?.commit()
                FirebaseCrashlytics.getInstance().setCustomKey("pin","NONE")
            }
            else {
                STORAGE.edit()?.putString(PIN, pin)?.commit()
                FirebaseCrashlytics.getInstance().setCustomKey("pin","SET")
            }
        }

    internal var onboardingComplete: Boolean?
        get() {
            // Defaults to false, so the getter never yields null even though the type allows it.
            return STORAGE.getBoolean(ONBOARDING_COMPLETE, false)
        }
        set(onboardingComplete) {
            if (onboardingComplete == null) STORAGE.edit()?.remove(ONBOARDING_COMPLETE)?.apply()
            else STORAGE.edit()?.putBoolean(ONBOARDING_COMPLETE, onboardingComplete)?.apply()
        }

    internal var apiUrl: String
        get() {
            // Falls back to DEFAULT_API_URL while no address has been stored.
            return STORAGE.getString(API_URL, null) ?: DEFAULT_API_URL
        }
        set(apiUrl) {
            if (onboardingComplete == null)
                STORAGE.edit().remove(API_URL).apply()
            else
                STORAGE.edit().putString(API_URL, apiUrl).apply()
        }

        internal fun init(context: Context) {
            // For package a.b the file is a.b.preferences, private to this app.
            STORAGE =
                    context.getSharedPreferences(context.packageName + ".preferences", Context.MODE_PRIVATE)
        }
}
