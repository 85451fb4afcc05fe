/*
 * Requests a login email for the stored short id. The button sends the short id and the typed
 * address to the cloud login call on an IO thread and handles the result on the main thread. On
 * success it opens the verification-sent screen. On failure, an HTTP error body is parsed as a
 * Response<RestErrorResponse>, and a "user not found" error gets its own toast, while every other
 * failure is logged and shown a generic toast. Only one request is kept at a time: it is disposed
 * on each new tap and in onStop.
 */
package com.solvedor.quickpik.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.Response
import com.solvedor.quickpik.network.RestErrorResponse
import com.solvedor.quickpik.network.models.send.RegistrationBody
import com.solvedor.quickpik.ui.signup.VerificationEmailSentActivity
import com.solvedor.quickpik.ui.splash.SplashActivity
import com.solvedor.quickpik.utils.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import retrofit2.HttpException
import timber.log.Timber

class LoginActivity : BaseActivity() {
    /**
     * Starts as already disposed, so login() and onStop() can call dispose() before any request
     * exists.
     */
    private var loginDisposable: Disposable = Disposables.disposed()
    private lateinit var shortId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setShortIdOrDie()

        setContentView(R.layout.activity_login)

        setupToolbar()
        logIn.setOnClickListener { login() }
    }

    /**
     * Copies the stored short id into shortId. When none is stored, it opens the splash screen and
     * finishes this activity instead.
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

    private fun login() {
        // Drops any earlier request still in flight, so after repeated taps only the newest
        // request's callbacks run.
        loginDisposable.dispose()
        val emailAddress = email.text.toString()
        loginDisposable = CloudRequester.login(RegistrationBody(shortId, emailAddress)).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            finish()
                            // The address is read again from the field here rather than taken from
                            // emailAddress, so it is whatever the field holds when the response
                            // arrives.
                            VerificationEmailSentActivity.open(this, email.text.toString(), false)
                        }, {
                            var handled = false
                            if (it is HttpException) {
                                // A null error body leaves handled false, so the generic toast is
                                // shown.
                                val json = it.response()?.errorBody()?.string()
                                if (json != null) {
                                    val typeToken = object : TypeToken<Response<RestErrorResponse>>() {}.type
                                    // An empty body parses to null, and a body that is not JSON,
                                    // such as a gateway's page, gets the generic message.
                                    val response: Response<RestErrorResponse>? =
                                        try { Gson().fromJson(json, typeToken) } catch (e: JsonSyntaxException) { null }
                                    // Example: an error body whose result.error is exactly "user
                                    // not found" gets the specific toast. Any other text, a null
                                    // result, or an unparsable body falls through to the generic
                                    // one.
                                    if (response?.result?.error == ERROR_USER_NOT_FOUND) {
                                        Toast.makeText(this, R.string.error_user_not_found, Toast.LENGTH_LONG).show()
                                        handled = true
                                    }
                                }
                            }

                            // Also reached for every non-HTTP failure, such as a network error,
                            // which is never an HttpException.
                            if (!handled) {
                                Timber.w(it, "Error logging in")
                                Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show()
                            }
                        })

    }


    override fun onStop() {
        // A request still in flight when the screen stops is dropped without any toast or
        // navigation.
        loginDisposable.dispose()
        super.onStop()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        supportActionBar?.setTitle(null)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        /**
         * Compared with ==, so the server text must match exactly, including case.
         */
        private const val ERROR_USER_NOT_FOUND = "user not found"

        fun open(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }
}
