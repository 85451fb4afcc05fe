/*
 * Collects an email address and registers it with the server together with the short id held in
 * Storage. On success it hands off to VerificationEmailSentActivity. onCreate checks for the short
 * id before building any UI, then sets up the toolbar and shows the email form, whose button calls
 * register. register sends the request on the IO scheduler and handles the result on the main
 * thread. The single disposable field is shared by register and onStop, so only one request is
 * live at a time and it is cancelled when the screen stops.
 */
package com.solvedor.quickpik.ui.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.TransitionManager

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.models.send.RegistrationBody
import com.solvedor.quickpik.ui.splash.SplashActivity
import com.solvedor.quickpik.utils.BaseActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

import timber.log.Timber

class SignUpActivity : BaseActivity() {
    /**
     * Filled only by setShortIdOrDie from Storage, and sent in every RegistrationBody built by
     * register.
     */
    private lateinit var shortId: String
    /**
     * Starts as an already disposed Disposable, so the first dispose() in register or onStop does
     * nothing and no null check is needed.
     */
    private var disposable: Disposable = Disposables.disposed()

    /**
     * Shape the HTTP error body is parsed into; both fields are nullable because Gson leaves keys
     * that are absent from the JSON as null.
     */
    private data class ErrorResponse(val code: Int?, val error: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView; when Storage has no short id, the user is sent to
        // SplashActivity and this activity is finished.
        setShortIdOrDie()

        setContentView(R.layout.activity_signup)

        setupToolbar()

        showEmailForm()
    }

    private fun setShortIdOrDie() {
        val id: String? = Storage.shortId

        if (id != null) {
            this.shortId = id
        } else {
            Timber.w("WTF we have a null shortID ?")
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back_arrow)
        supportActionBar?.title = null
    }

    private fun showEmailForm() {
        // Animates the visibility and constraint changes below inside the view with id root.
        TransitionManager.beginDelayedTransition(findViewById(R.id.root))

        findViewById<TextView>(R.id.stepTitle).setText(R.string.sign_up_email)
        findViewById<TextView>(R.id.about).setText(R.string.sign_up_about_email)

        findViewById<TextInputLayout>(R.id.emailWrapper).visibility = View.VISIBLE
        // Anchor the sign-up button below the now visible email field
        (findViewById<TextView>(R.id.signUp).layoutParams as ConstraintLayout.LayoutParams).topToBottom = R.id.emailWrapper

        findViewById<TextView>(R.id.signUp).setOnClickListener {
            register()
        }
    }

    private fun register() {
        val email = findViewById<TextInputEditText>(R.id.email).text.toString()

        // Cancels a registration still running, so repeated taps send and answer only the last one.
        disposable.dispose()
        disposable = CloudRequester.register(RegistrationBody(shortId, email))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // The activity is finished before the next screen opens, so it leaves the back
                // stack; the email is read again from the field and passed with the register flag
                // set to true.
                finish()
                VerificationEmailSentActivity.open(this@SignUpActivity, findViewById<TextInputEditText>(R.id.email).text.toString(), true)
            }, { e ->
                Timber.w(e, "Error while registering!")

                // Only HTTP errors produce a toast; other failures, such as a lost connection, are
                // only logged.
                if (e is HttpException) {

                    val body = e.response()?.errorBody()?.string()

                    // Gson returns null for a null or empty body, and a body that is not JSON, such
                    // as a gateway's page, is taken as null too, which is why the fields below are
                    // read with safe calls.
                    val errorObj =
                        try { Gson().fromJson(body, ErrorResponse::class.java) } catch (e: JsonSyntaxException) { null }

                    // Prefer the server's error message, fall back to a generic one
                    val message = if (!errorObj?.error.isNullOrEmpty()) errorObj?.error else getString(R.string.generic_error)

                    // For example, the body {"code":409,"error":"Taken"} shows "Taken", while
                    // {"code":409} or an empty error string shows the generic text.
                    Toast.makeText(this@SignUpActivity, message, Toast.LENGTH_LONG).show()

                }

            })
    }

    /**
     * A registration still in flight when the activity stops is cancelled here, and neither
     * callback runs.
     */
    override fun onStop() {
        disposable.dispose()
        super.onStop()
    }

    /**
     * The toolbar's back arrow behaves exactly like the system back action.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        fun open(context: Context) {
            context.startActivity(Intent(context, SignUpActivity::class.java))
        }
    }
}
