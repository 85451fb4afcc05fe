/*
 * Drives the launch screen: it gets a device long ID, trades it with CloudRequester for a short
 * ID, and validates that short ID, while a three-page onboarding pager runs alongside, before
 * handing off to PinActivity or ScannerActivity. All of this goes through one immutable State
 * value. Each step produces a copy and feeds it back to onState, which picks the next action from
 * the validation, onboarding and short-ID fields. Network results are merged into whatever state
 * is current when they reach the main thread, so onboarding progress made during a request is
 * kept. Storage keeps the IDs and the onboarding flag across launches, and a long-press dialog
 * replaces the API URL.
 */
package com.solvedor.quickpik.ui.splash

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.models.send.GenerateBody
import com.solvedor.quickpik.network.models.send.ValidateBody
import com.solvedor.quickpik.ui.pin.PinActivity
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.utils.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity() {

    companion object {

        fun open(context: Context) {
            context.startActivity(Intent(context, SplashActivity::class.java))
        }
    }

    /**
     * Kept so that onPause and a repeated long press can dismiss the URL dialog before it is
     * replaced or the activity leaves the foreground.
     */
    private var apiChangerDialog: AlertDialog? = null

    /**
     * Current state. Only onState assigns it, on the main thread, and the network callbacks copy
     * it when their result is delivered rather than when the request is made.
     */
    private var state: State = State.default()

    /**
     * Used by setState to post transitions to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        setupPager()
        setupDisclaimer()
        setupContinueButton()
        setupUrlChanger()
        // Starts the state machine with the State built from Storage when the activity was
        // constructed. Because it is posted, it runs after onCreate returns.
        setState(state)
    }

    override fun onPause() {
        // The URL dialog is not kept across a pause, and a new long press opens it again with an
        // empty field.
        apiChangerDialog?.dismiss()
        super.onPause()
    }

    /**
     * Runs on the main thread and stores newState first, so anything it starts builds on it. A
     * stored short ID is validated first, then a failed generation is reported, then a short ID is
     * made from the long ID, and only then is a new long ID created.
     */
    private fun onState(newState: State) {
        state = newState
        // The flag is saved only when onboarding is COMPLETE and the short ID is not a failure. A
        // launch after a failed generation therefore still starts with onboarding if the flag was
        // never saved.
        if (newState.shortId !is State.ShortId.Error &&
            newState.onboarding == State.Onboarding.COMPLETE
        ) {
            Storage.onboardingComplete = true
        }
        when (newState.validation) {
            State.Validation.VALIDATED -> {
                continueToScanner()
            }
            State.Validation.NOT_VALIDATED -> {
                when (newState.onboarding) {
                    State.Onboarding.NONE -> {
                        showOnboarding()
                    }
                    State.Onboarding.COMPLETE -> {
                        if (newState.shortId is State.ShortId.Ok) {
                            continueToScanner()
                        } else {
                            Timber.e(IllegalStateException("Short ID validated but not present"))
                            reset()
                        }
                    }
                    else -> {
                        // nothing
                    }
                }
            }
            State.Validation.ERROR -> {
                when (newState.onboarding) {
                    State.Onboarding.NONE -> {
                        showOnboarding()
                    }
                    State.Onboarding.COMPLETE -> {
                        val shortId = newState.shortId
                        if (shortId is State.ShortId.Ok) {
                            continueToScanner()
                        } else {
                            showAlertDialog(
                                R.string.error_id_not_generated_title,
                                R.string.error_id_not_generated_text
                            )
                        }
                    }
                    else -> {
                        // nothing
                    }
                }
            }
            State.Validation.UNKNOWN -> {
                val shortId = newState.shortId
                when {
                    shortId is State.ShortId.Ok -> {
                        validateShortId(shortId.shortId)
                    }
                    shortId is State.ShortId.Error -> {
                        when (newState.onboarding) {
                            State.Onboarding.NONE -> {
                                showOnboarding()
                            }
                            State.Onboarding.COMPLETE -> {
                                showAlertDialog(
                                    R.string.error_id_not_generated_title,
                                    R.string.error_id_not_generated_text
                                )
                            }
                            else -> {
                                // nothing
                            }
                        }
                    }
                    newState.longId != null -> {
                        generateShortId(newState.longId)
                    }
                    else -> {
                        generateLongId()
                    }
                }
            }
        }
    }

    /**
     * Goes to the PIN screen when a PIN is stored, and otherwise straight to the scanner. finish()
     * removes this activity so that Back does not return to the splash.
     */
    private fun continueToScanner() {
        if (Storage.pin != null) {
            PinActivity.open(this@SplashActivity)
        } else {
            ScannerActivity.open(this@SplashActivity)
        }
        finish()
    }

    private fun setupUrlChanger() {
        // The API URL editor opens on a long press of the urlChanger view, and returning true
        // consumes the press.
        findViewById<View>(R.id.urlChanger).setOnLongClickListener {
            showUrlChanger()
            true
        }
    }

    /**
     * Builds a padded LinearLayout holding a hinted TextInputLayout around a TextInputEditText and
     * shows it as the content of an AlertDialog. The lateinit locals let the button listener reach
     * the field and its layout after the builder blocks have finished.
     */
    private fun showUrlChanger() {
        lateinit var inputLayout: TextInputLayout
        lateinit var editText: TextInputEditText
        LinearLayout(this).also {
            val padding = it.resources.getDimensionPixelSize(R.dimen.url_changer_padding)
            it.setPadding(padding, padding, padding, padding)
            inputLayout = TextInputLayout(this).apply {
                isHintEnabled = true
                hint = getString(R.string.url_changer_hint)
                editText = TextInputEditText(this@SplashActivity)
                addView(
                    editText,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }
            it.addView(
                inputLayout,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }.run {
            // Dismisses any earlier dialog so that repeated long presses don't stack dialogs.
            apiChangerDialog?.dismiss()
            apiChangerDialog =
                AlertDialog.Builder(this@SplashActivity)
                    .setTitle(R.string.url_changer_title)
                    .setPositiveButton(R.string.ok) { _, _ -> }
                    .setNegativeButton(R.string.cancel, null)
                    .setView(this)
                    .show()
                    .apply {
                        // Replaces the default handler so the dialog stays open on invalid input
                        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                            val newUrl = editText.text.toString()
                            if (!URLUtil.isValidUrl(newUrl)) {
                                inputLayout.isErrorEnabled = true
                                inputLayout.error = getString(R.string.url_not_valid_error)
                            } else if (!newUrl.endsWith("/")) {
                                inputLayout.isErrorEnabled = true
                                inputLayout.error = getString(R.string.url_must_end_with_slash)
                            } else {
                                apiChangerDialog?.dismiss()
                                // Storage is cleared before the new URL is written, so the clear
                                // cannot wipe the URL. The flow is not rerun here, and the toast
                                // asks the user to restart the app.
                                Storage.clear()
                                Storage.apiUrl = newUrl
                                Toast.makeText(
                                    this@SplashActivity,
                                    R.string.url_changed_restart_app,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
        }
    }

    /**
     * Posting, rather than calling onState directly, means a transition requested from inside
     * onState (by showOnboarding, reset or generateLongId) runs only after the current onState
     * returns. One requested from onCreate runs after setup finishes.
     */
    private fun setState(newState: State) {
        mainHandler.post {
            onState(newState)
        }
    }

    /**
     * Marks onboarding COMPLETE and turns a failed validation back into UNKNOWN and a failed short
     * ID back into None, so onState retries. Example: shortId Error, validation UNKNOWN and longId
     * set become None, UNKNOWN and COMPLETE, and onState calls generateShortId again. A second
     * failure then reaches the COMPLETE branch and shows the error dialog.
     */
    private fun completeOnboarding() {
        val newValidation = if (state.validation == State.Validation.ERROR) {
            State.Validation.UNKNOWN
        } else {
            state.validation
        }
        val newShortId = if (state.shortId is State.ShortId.Error) {
            State.ShortId.None
        } else {
            state.shortId
        }
        setState(
            state.copy(
                shortId = newShortId,
                validation = newValidation,
                onboarding = State.Onboarding.COMPLETE
            )
        )
    }

    /**
     * Asks the server whether shortId is valid and gives up after 5 seconds. Only a response whose
     * result.validated is true becomes VALIDATED, while a missing result or false gives
     * NOT_VALIDATED. Any error, including the timeout, is recorded in Crashlytics and becomes
     * ERROR. The outcome is copied into the state that is current on the main thread and passed to
     * onState directly, not posted.
     */
    private fun validateShortId(shortId: String) {
        CloudRequester.validateCode(ValidateBody(shortId))
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .timeout(5, TimeUnit.SECONDS)
            .map { response ->
                response.result?.validated
                    ?.takeIf { it }
                    ?.let { State.Validation.VALIDATED }
                    ?: State.Validation.NOT_VALIDATED
            }
            .doOnError { t ->
                FirebaseCrashlytics.getInstance()
                    .recordException(RuntimeException("validateShortId failed", t))
            }
            .onErrorReturn { State.Validation.ERROR }
            .observeOn(AndroidSchedulers.mainThread())
            .map { state.copy(validation = it) }
            .subscribe { onState(it) }
    }

    /**
     * Trades the long ID for a short ID with a 5-second timeout. The Storage writes run on the
     * main thread because observeOn comes before them: a response stores result?.code, and an
     * error clears the stored value. A missing result makes the !! throw, and onErrorReturn turns
     * that, like a network error, into ShortId.Error. onState then shows onboarding or the error
     * dialog, depending on the onboarding stage.
     */
    private fun generateShortId(longId: String) {
        CloudRequester.generateCode(GenerateBody(longId))
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .timeout(5, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { response ->
                Storage.shortId = response.result?.code
            }
            .doOnError { t ->
                FirebaseCrashlytics.getInstance()
                    .recordException(RuntimeException("generateShortId failed", t))
                Storage.shortId = null
            }
            .map<State.ShortId> { State.ShortId.Ok(it.result!!.code) }
            .onErrorReturn { State.ShortId.Error(it) }
            .map { state.copy(shortId = it) }
            .subscribe { onState(it) }
    }

    /**
     * A fresh random UUID becomes the long ID. It is saved before the state update so a later
     * launch reuses it through State's default. The next onState sees longId set and calls
     * generateShortId.
     */
    private fun generateLongId() {
        val longId = UUID.randomUUID().toString()
        Storage.longId = longId
        setState(state.copy(longId = longId))
    }

    /**
     * Replaces the logos with the pager, dots and continue button using an animated transition,
     * then records SHOWN. SHOWN never matches a branch that calls showOnboarding, so it runs once
     * and the screen then waits for the user.
     */
    private fun showOnboarding() {
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.root))

        findViewById<ViewPager>(R.id.pager).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.dotsWrapper).visibility = View.VISIBLE
        findViewById<View>(R.id.selectedDot).visibility = View.VISIBLE
        findViewById<TextView>(R.id.continueButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.quickPikLogo).visibility = View.GONE
        findViewById<ImageView>(R.id.solvedorLogo).visibility = View.GONE
        setState(state.copy(onboarding = State.Onboarding.SHOWN))
    }

    /**
     * Drops both stored IDs and rebuilds the default state, which gives longId null and
     * ShortId.None, so onState starts over with generateLongId. The onboarding stage comes from
     * the stored flag.
     */
    private fun reset() {
        Storage.longId = null
        Storage.shortId = null
        setState(State.default())
    }

    private fun setupPager() {
        findViewById<ViewPager>(R.id.pager).adapter = PagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            // Slides the selected dot by one dot width plus margin per page and lifts it in an arc
            // that peaks halfway between pages. Example with dotWidth 8 px, dotMargin 4 px,
            // position 1 and offset 0.25: x = 1.25 × 12 = 15, and the lift is 4 × 0.25 / 0.5 = 2,
            // so y = −2.
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                val dotWidth = resources.getDimensionPixelSize(R.dimen.dot_width)
                val dotMargin = resources.getDimensionPixelSize(R.dimen.dot_margin)
                val viewPosition = position + positionOffset
                findViewById<View>(R.id.selectedDot).translationX =
                    viewPosition * (dotWidth + dotMargin)
                // Folds offsets above 0.5 back down, so 0.75 becomes 0.25 and gives the same lift
                // as 0.25. The result is 0 at each page and 0.5 halfway between.
                val offset = if (positionOffset >= 0.5f) {
                    0.5f - (positionOffset - 0.5f)
                } else {
                    positionOffset
                }
                val translationHeight = dotMargin * offset / 0.5f
                findViewById<View>(R.id.selectedDot).translationY = -translationHeight
            }

            // Page 2 is the last of the adapter's 3 pages. It shows the terms disclaimer and
            // relabels the button, and the other pages hide the disclaimer.
            override fun onPageSelected(position: Int) {
                val continueButtonResId = if (position == 2) {
                    R.string.onboarding_got_it
                } else {
                    R.string.onboarding_continue
                }
                findViewById<TextView>(R.id.disclaimer).visibility =
                    if (position == 2) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.continueButton).setText(continueButtonResId)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Underlines the first occurrence of the terms_and_conditions phrase inside the formatted
     * sentence, and makes the whole text open the privacy policy page in a viewer app.
     */
    private fun setupDisclaimer() {
        val prefix = getString(R.string.terms_and_conditions)
        val text = getString(R.string.by_continuing_you_agree_to_terms_and_conditions, prefix)
        findViewById<TextView>(R.id.disclaimer).apply {
            val sb = SpannableStringBuilder(text)
            sb.setSpan(
                UnderlineSpan(),
                text.indexOf(prefix),
                text.indexOf(prefix) + prefix.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setText(sb)
        }
        findViewById<TextView>(R.id.disclaimer).setOnClickListener {
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://company.example/privacy-policy/index?language=en")
                )
                startActivity(intent)
            } catch (e: Exception) {
                // Any failure to start the viewer, such as no app handling ACTION_VIEW, is only
                // logged.
                Timber.w(e, "Error while opeining terms and conditions")
            }
        }
    }

    /**
     * On the last page the button finishes onboarding. On earlier pages it advances the pager by
     * one, which in turn fires onPageSelected.
     */
    private fun setupContinueButton() {
        findViewById<TextView>(R.id.continueButton).setOnClickListener {
            if (findViewById<ViewPager>(R.id.pager).currentItem == 2) {
                completeOnboarding()
            } else {
                findViewById<ViewPager>(R.id.pager).currentItem =
                    findViewById<ViewPager>(R.id.pager).currentItem + 1
            }
        }
    }

    /**
     * Immutable snapshot of the flow. Parameter defaults read Storage when a State is constructed,
     * but copy keeps the existing values, so only default() picks up stored values.
     */
    private data class State(
        val longId: String? = Storage.longId,
        val shortId: ShortId = ShortId.fromStorage(),
        val validation: Validation = Validation.UNKNOWN,
        val onboarding: Onboarding = Onboarding.NONE
    ) {

        /**
         * NONE means onboarding has not been shown, SHOWN means the pager is on screen waiting for
         * the user, and COMPLETE means it was finished now or on an earlier launch.
         */
        enum class Onboarding {
            NONE, SHOWN, COMPLETE
        }

        /**
         * None means there is no short ID yet. Error keeps the failure from generateShortId so
         * onState can tell a failed attempt from one not yet tried.
         */
        sealed class ShortId {

            object None : ShortId()

            data class Ok(val shortId: String) : ShortId()

            data class Error(val t: Throwable) : ShortId()

            companion object {

                /**
                 * Ok when a short ID is stored from an earlier generateShortId, and None
                 * otherwise.
                 */
                fun fromStorage(): ShortId {
                    return Storage.shortId?.let { Ok(it) } ?: None
                }
            }
        }

        /**
         * UNKNOWN means no answer has arrived yet and makes onState choose the next ID step. ERROR
         * covers network failures and timeouts.
         */
        enum class Validation {
            UNKNOWN, VALIDATED, NOT_VALIDATED, ERROR
        }

        companion object {

            /**
             * Onboarding is COMPLETE only when the stored flag is exactly true, and a null or
             * false flag gives NONE.
             */
            fun default(): State {
                return State(
                    onboarding = if (Storage.onboardingComplete == true) {
                        Onboarding.COMPLETE
                    } else {
                        Onboarding.NONE
                    }
                )
            }
        }
    }

    /**
     * Supplies the three onboarding pages. The count must match the hard-coded last index 2 used
     * by the page listener and the continue button. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps
     * off-screen pages out of the resumed state.
     */
    class PagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): OnboardingFragment {
            return OnboardingFragment.instantiate(position)
        }

        override fun getCount(): Int {
            return 3
        }
    }
}
