/*
 * Shows the short ID passed in by the caller, lets the user email it, and asks the backend whether
 * it has been validated. Tapping the check button shrinks it with a circular reveal toward a
 * progress indicator. Only after that animation ends is the validation request sent, and its
 * result leads to onSuccess or onError. onSuccess replaces the form with a success message, then
 * opens the scanner and finishes. onError restores the button and shows an alert. Rx subscriptions
 * are bound to the activity lifecycle.
 */
package com.solvedor.quickpik.ui.registration

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import androidx.transition.TransitionManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.models.send.ValidateBody
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.utils.BaseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_registration.*
import java.util.concurrent.TimeUnit

class RegistrationActivity : BaseActivity() {

    /**
     * Read lazily on first access and throws if the activity was started without EXTRA_SHORT_ID,
     * so callers should start it through open().
     */
    private val shortId by lazy {
        intent.getStringExtra(EXTRA_SHORT_ID)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupLayout()
    }

    private fun setupLayout() {
        setContentView(R.layout.activity_registration)

        quickPikId.text = shortId
        checkIdStatus.setOnClickListener {
            checkIdStatus()
        }

        sendViaEmail.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND).apply {
                // The message/rfc822 type narrows the chooser to apps that handle email, and the
                // ID itself is sent as the message body.
                type = "message/rfc822"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.registration_via_email_subject))
                putExtra(Intent.EXTRA_TEXT, shortId)
            }
            startActivity(
                Intent.createChooser(intent, getString(R.string.registration_via_email_subject))
            )
        }
    }

    private fun checkIdStatus() {
        // The button's width is used as the starting radius, and the reveal shrinks it to the
        // progress dimension around the button's centre.
        val fullRadius = checkIdStatus.width.toFloat()
        val progressRadius =
            resources.getDimension(R.dimen.registration_id_check_progress)
        TransitionManager.beginDelayedTransition(root)
        checkIdStatusProgress.visibility = View.VISIBLE

        // Circular reveal needs Lollipop or later, and below it this branch only hides the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val anim = ViewAnimationUtils.createCircularReveal(checkIdStatus,
                checkIdStatus.width / 2,
                checkIdStatus.height / 2,
                fullRadius, progressRadius
            )
            anim.addListener(object : AnimatorListenerAdapter() {
                // Validation starts only once the shrink animation has finished, so the progress
                // view is already showing when the response arrives.
                override fun onAnimationEnd(animation: Animator) {
                    checkIdStatus.visibility = View.INVISIBLE
                    // The request is sent only when a long ID is stored, and otherwise this goes
                    // straight to the error path with a recorded exception.
                    if (Storage.longId != null) {
                        CloudRequester
                            .validateCode(ValidateBody(shortId))
                            .bindToLifecycle(this@RegistrationActivity)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->
                                if (response.result?.validated == true) {
                                    // The short ID is saved only after the backend confirms it,
                                    // and before the success screen is shown.
                                    Storage.shortId = shortId
                                    onSuccess()
                                } else {
                                    onError()
                                }
                            }, { e->
                                onError(RuntimeException("validateCode failed", e))
                            })
                    } else {
                        onError(RuntimeException("longId == null"))
                    }
                }
            })
            anim.start()
        } else {
            checkIdStatus.visibility = View.GONE
        }
    }

    private fun onSuccess() {
        TransitionManager.beginDelayedTransition(root)
        idLabel.visibility = View.GONE
        quickPikId.visibility = View.GONE
        quickPikIdInstruction.visibility = View.GONE
        sendViaEmail.visibility = View.GONE
        checkIdStatus.visibility = View.GONE
        checkIdStatusProgress.visibility = View.GONE
        // Both timers start at the same moment. At 500 ms the success views appear, and at 1 s the
        // scanner opens and this activity finishes, so the message is visible for about half a
        // second. Binding to the lifecycle stops either timer from firing after the activity is
        // destroyed.
        Observable.timer(500, TimeUnit.MILLISECONDS)
            .bindToLifecycle(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                TransitionManager.beginDelayedTransition(root)
                registrationSuccessIcon.visibility = View.VISIBLE
                registrationSuccessTitle.visibility = View.VISIBLE
                registrationSuccessText.visibility = View.VISIBLE
            }
        Observable.timer(1, TimeUnit.SECONDS)
            .bindToLifecycle(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                ScannerActivity.open(this)
                finish()
            }
    }

    private fun onError(t: Throwable? = null) {
        // Only failures that carry an exception are sent to Crashlytics, while a plain negative
        // answer passes null.
        t?.let { FirebaseCrashlytics.getInstance().recordException(it) }

        val fullRadius = checkIdStatus.width.toFloat()
        val progressRadius =
            resources.getDimension(R.dimen.registration_id_check_progress)
        TransitionManager.beginDelayedTransition(root)
        checkIdStatusProgress.visibility = View.GONE
        checkIdStatus.visibility = View.VISIBLE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This reverses the earlier shrink: the radius grows from the progress size back to
            // the button's full width.
            val anim = ViewAnimationUtils.createCircularReveal(checkIdStatus,
                checkIdStatus.width / 2,
                checkIdStatus.height / 2,
                progressRadius, fullRadius
            )
            anim.start()
        }
        showAlertDialog(
            R.string.registration_id_not_verified,
            R.string.registration_try_later
        )
    }

    companion object {
        /**
         * This is the intended way to start the screen, since the short ID extra is required.
         */
        fun open(context: Context, shortId: String) {
            context.startActivity(Intent(context, RegistrationActivity::class.java).apply {
                putExtra(EXTRA_SHORT_ID, shortId)
            })
        }

        const val EXTRA_SHORT_ID = "shortId"
    }
}
