/*
 * Shows and edits the account profile. onStart puts the stored short id in the id field; for
 * registered users it also fetches the profile and reveals the name, surname and email fields. The
 * save menu item, inflated only for registered users, sends name and surname once both reach the
 * minimum length. Delete goes through a confirmation dialog, then removes the profile remotely for
 * registered users (or only locally otherwise), clears Storage and restarts at the splash screen.
 * Each network call subscribes on IO, reports on the main thread and has its own Disposable.
 */
package com.solvedor.quickpik.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.models.receive.Profile
import com.solvedor.quickpik.network.models.send.UpdateProfileBody
import com.solvedor.quickpik.ui.splash.SplashActivity
import com.solvedor.quickpik.utils.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_profile.*
import timber.log.Timber

class ProfileActivity : BaseActivity() {
    /**
     * All three start as already disposed, so dispose() can be called before the first request of
     * each kind.
     */
    private var profileSaveDisposable: Disposable = Disposables.disposed()
    private var fetchDisposable: Disposable = Disposables.disposed()
    private var deleteDisposable: Disposable = Disposables.disposed()

    /**
     * Kept so a repeated tap or onStop can dismiss the open dialog instead of stacking a second
     * one.
     */
    private var confirmDialog: AlertDialog? = null

    private lateinit var shortId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setShortIdOrDie()

        setContentView(R.layout.activity_profile)

        setupToolbar()

        deleteAccount.setOnClickListener { confirmDeleteAccount() }
    }

    private fun saveProfile() {
        // These locals shadow the synthetic name and surname views; from here on both names refer
        // to the typed strings.
        val name = name.text?.toString() ?: ""
        val surname = surname.text?.toString() ?: ""

        // Example: "Al" (2 characters) is rejected, and "Ann" (3) passes. Text is not trimmed, so
        // spaces count toward the length.
        if (name.length >= MIN_CHARACTER_LENGTH && surname.length >= MIN_CHARACTER_LENGTH) {
            // Cancels a save still in flight, so only the latest tap's result produces a toast.
            profileSaveDisposable.dispose()

            profileSaveDisposable = CloudRequester.updateProfile(UpdateProfileBody(shortId, name, surname))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_LONG).show()
                        Timber.d("profile updated!")
                    }, {
                        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show()
                        Timber.w(it, "Error while updating profile!")
                    })
        } else {
            Toast.makeText(this, R.string.profile_min_character_length_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same as in login: it copies the stored short id or falls back to the splash screen and
     * finishes.
     */
    private fun setShortIdOrDie() {
        val id = Storage.shortId
        if (id != null) {
            shortId = id
        } else {
            Timber.w("WTF we have a null shortID ?")
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        supportActionBar?.setTitle(R.string.sidemenu_profile)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    override fun onStart() {
        super.onStart()
        id.setText(Storage.shortId)
        // Unregistered users get no fetch, so onProfileLoaded never runs and the fields are not
        // revealed by it.
        if (Storage.isRegisteredUser()) {
            // Runs on every start. Any fetch cut off by onStop is simply made again here.
            fetchDisposable.dispose()
            fetchDisposable = CloudRequester.getProfile()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        val result = it.result
                        // A successful response with a null result still counts as a failure and
                        // shows the generic toast.
                        if (result != null) {
                            onProfileLoaded(result)
                        } else {
                            Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show()
                        }
                    }, {
                        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show()
                        Timber.w(it, "Error while loading profile")
                    })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Because the menu is inflated only here, the save item, and so saveProfile, is reachable
        // only for registered users.
        if (Storage.isRegisteredUser()) {
            menuInflater.inflate(R.menu.profile, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.save -> {
                saveProfile()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onProfileLoaded(profile: Profile) {
        name.setText(profile.firstName)
        surname.setText(profile.lastName)
        nameWrapper.visibility = View.VISIBLE
        surnameWrapper.visibility = View.VISIBLE
        // An empty or whitespace-only email hides its field rather than showing it blank.
        if (profile.email.isNotBlank()) {
            emailWrapper.visibility = View.VISIBLE
            email.setText(profile.email)
        } else {
            emailWrapper.visibility = View.GONE
        }
    }

    private fun confirmDeleteAccount() {
        confirmDialog?.dismiss()

        confirmDialog = AlertDialog.Builder(this).setTitle(getString(R.string.delete_account_title))
                .setMessage(R.string.delete_account_message)
                .setPositiveButton(R.string.ok) { _, _ ->
                    deleteAccount()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun deleteAccount() {
        if (Storage.isRegisteredUser()) {
            // On success, Storage is cleared before the splash screen opens, and finishAffinity
            // closes this task's activities, so the app restarts from an empty state.
            deleteDisposable = CloudRequester.deleteProfile(shortId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Storage.clear()
                        finishAffinity()
                        SplashActivity.open(this)
                    }, {
                        Timber.w(it, "Error while deleting account")
                        Toast.makeText(this, R.string.error_deleting_account, Toast.LENGTH_LONG).show()
                    })
        } else {
            // An unregistered user has nothing stored remotely, so only the same local reset is
            // done.
            Storage.clear()
            finishAffinity()
            SplashActivity.open(this)
        }
    }

    override fun onStop() {
        // The dialog is dismissed and the fetch and save are cancelled, so no toast or field
        // update arrives after the screen stops.
        confirmDialog?.dismiss()
        fetchDisposable.dispose()
        profileSaveDisposable.dispose()
        super.onStop()
    }

    companion object {
        /**
         * Minimum length applied separately to both name and surname.
         */
        private const val MIN_CHARACTER_LENGTH = 3

        fun open(context: Context) {
            context.startActivity(Intent(context, ProfileActivity::class.java))
        }
    }
}
