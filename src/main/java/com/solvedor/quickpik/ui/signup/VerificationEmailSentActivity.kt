/*
 * Tells the user that a verification email was sent and lets them request it again. The email and
 * a register flag arrive as Intent extras set by open and are read lazily. The resend button sends
 * a login request built from the stored short id and that email. While the request runs, a
 * progress overlay covers the screen; it is hidden on completion, on error (with a toast) or in
 * onStop. resendDisposable is shared by the click handler and onStop.
 */
package com.solvedor.quickpik.ui.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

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

import timber.log.Timber

class VerificationEmailSentActivity : BaseActivity() {
    /**
     * Set only by setShortIdOrDie from Storage and used in each resend request.
     */
    private lateinit var shortId: String

    /**
     * Starts disposed, so the first dispose() in the click handler or onStop does nothing.
     */
    private var resendDisposable: Disposable = Disposables.disposed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_email_sent)

        // When Storage has no short id, this opens SplashActivity and finishes the activity.
        setShortIdOrDie()

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Shows a close icon; onSupportNavigateUp makes it act as back.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.close)
        supportActionBar?.title = null

        findViewById<Button>(R.id.resend).setOnClickListener {
            // ignoreElement drops the response value, so only completion or error matter; the
            // first access to email reads the Intent extra.
            val resendCompletable = CloudRequester.login(RegistrationBody(shortId, email)).ignoreElement()

            // The progress overlay stays visible until one of the two callbacks, or onStop, hides it.
            findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE

            // Disposing the previous request first means repeated taps leave only the latest
            // request and its callbacks active.
            resendDisposable.dispose()
            resendDisposable = resendCompletable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                }, { e ->
                    findViewById<FrameLayout>(R.id.progress).visibility = View.GONE

                    Timber.w(e, "Error while resending email")

                    Toast.makeText(this@VerificationEmailSentActivity, R.string.generic_error, Toast.LENGTH_LONG).show()
                })
        }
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

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onStop() {
        // A resend cancelled here runs neither callback, so its progress overlay is hidden too.
        resendDisposable.dispose()
        findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
        super.onStop()
    }

    /**
     * The !! throws if the email extra is absent; open always puts it.
     */
    private val email: String by lazy { intent.getStringExtra(EXTRA_EMAIL)!! }

    /**
     * Defaults to false when the extra is absent.
     */
    private val register: Boolean by lazy { intent.getBooleanExtra(EXTRA_REGISTER, false) }

    companion object {
        /**
         * Keys shared by open, which writes the extras, and the lazy properties, which read them.
         */
        private const val EXTRA_EMAIL = "email"

        private const val EXTRA_REGISTER = "register"

        fun open(context: Context, email: String, register: Boolean) {
            val intent = Intent(context, VerificationEmailSentActivity::class.java)
            intent.putExtra(EXTRA_EMAIL, email)
            intent.putExtra(EXTRA_REGISTER, register)
            context.startActivity(intent)
        }
    }
}
