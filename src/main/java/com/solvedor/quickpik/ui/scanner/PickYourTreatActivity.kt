/*
 * Runs a countdown screen for a treat-vending session on one device and sets its title and message
 * from the user's profile coupons. onCreate reads shortId from Storage, sending the user to the
 * splash screen if it is absent, and wires the buttons. onStart starts a half-second timer
 * measured from the launch time passed in the intent and fetches the profile; onStop disposes all
 * three subscriptions and the dialog. Cancelling asks the cloud to end the session and either
 * closes the screen or shows a purchase-in-progress dialog.
 */
package com.solvedor.quickpik.ui.scanner

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.Response
import com.solvedor.quickpik.network.models.receive.Profile
import com.solvedor.quickpik.network.models.receive.Status
import com.solvedor.quickpik.network.models.send.CodeBody
import com.solvedor.quickpik.network.models.send.ProfileRequestBody
import com.solvedor.quickpik.ui.splash.SplashActivity
import com.solvedor.quickpik.utils.BaseActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_pick_your_treat.*

import timber.log.Timber

class PickYourTreatActivity : BaseActivity() {
    /**
     * Lazily read on first use in cancelTransaction; the !! throws if the screen was launched
     * without a deviceId extra.
     */
    private val deviceId by lazy { intent.getStringExtra("deviceId")!! }
    /**
     * Comes from the intent, so the countdown continues from launch across stop/start instead of
     * restarting; defaults to now only when the extra is absent.
     */
    private val started by lazy { intent.getLongExtra("started", System.currentTimeMillis()) }
    private lateinit var shortId: String
    /**
     * Each subscription starts as an already-disposed handle, so the dispose-then-replace steps
     * need no null checks.
     */
    private var profileDisposable = Disposables.disposed()
    private var timerDisposable = Disposables.disposed()
    private var cancelSessionDisposable = Disposables.disposed()

    private var purchaseInProgressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView; on a missing shortId it finishes, but only returns from the
        // helper, so onCreate still continues.
        setShortIdOrDie()
        setContentView(R.layout.activity_pick_your_treat)
        setupToolbar()
        statusAnimation.setAnimation("Full/ani-full.json")
        dismiss.setOnClickListener { finish() }
        cancel.setOnClickListener { cancelTransaction() }
    }

    override fun onStart() {
        super.onStart()
        startTimer()
        getProfile()
    }

    private fun startTimer() {
        // Checked before subscribing so a screen restarted after the lifetime closes at once, e.g.
        // 70000 ms since launch exceeds 60000.
        if (System.currentTimeMillis() - started > TIMEOUT) {
            finish()
            return
        }

        timerDisposable.dispose()

        // Emits immediately and then every 500 ms, with the label updated on the main thread.
        timerDisposable = Observable.interval(
            0,
            500,
            TimeUnit.MILLISECONDS
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val elapsed = System.currentTimeMillis() - started
                if (System.currentTimeMillis() - started > TIMEOUT) {
                    finish()
                }
                // Remaining whole seconds, zero-padded: 12300 ms elapsed gives (60000 - 12300) /
                // 1000 = 47, shown "0:47"; 55500 ms gives "0:04".
                val seconds = ((TIMEOUT - elapsed) / 1000).toInt().toString().padStart(2, '0')
                timeLeft.text = "0:$seconds"
            }, {
                Timber.w(it, "Error with timer!")
            })
    }

    private fun getProfile() {
        // onStart calls this on every start, so any earlier request is dropped and only one
        // reaches onProfile.
        profileDisposable.dispose()
        profileDisposable = CloudRequester
            .getProfile(ProfileRequestBody(shortId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onProfile) {
                // Any failure is reported to Crashlytics and closes the screen.
                FirebaseCrashlytics.getInstance().recordException(RuntimeException("getProfile failed", it))
                finish()
            }
    }

    override fun onStop() {
        // Nothing may touch views or finish while stopped; onStart restarts the timer and the
        // profile request, but a cancel still in flight gets no result.
        timerDisposable.dispose()
        cancelSessionDisposable.dispose()
        profileDisposable.dispose()
        purchaseInProgressDialog?.dismiss()
        super.onStop()
    }

    /**
     * A null result closes the screen. Otherwise the first match wins, in the order full-discount,
     * percentage and free-treat coupon. Only the percentage branch shows a discount, using the
     * coupon's discount field, which !! requires to be non-null. With no matching coupon, the
     * message says credit was sent to the machine.
     */
    private fun onProfile(response: Response<Profile>) {
        if (response.result == null) {
            finish()
            return
        }

        val coupons = response.result.coupons
        val fullDiscountCoupon = coupons.firstOrNull { it.isFullDiscount() }
        val isFullDiscountAvailable = fullDiscountCoupon != null
        val discountPercentageCoupon = coupons.firstOrNull { it.discountPercentage != null }
        val coupon = coupons.firstOrNull { it.haveFreeTreats() }

        if (isFullDiscountAvailable) {
            statusTitle.setText(R.string.pick_your_free_treat)
            statusText.visibility = View.GONE
        } else if (discountPercentageCoupon != null) {
            statusTitle.setText(R.string.pick_your_treat)
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.enjoy_your_discount, discountPercentageCoupon.discount!!)
        } else if (coupon != null) {
            statusTitle.setText(R.string.pick_your_free_treat)
            statusText.visibility = View.GONE
        } else {
            statusTitle.setText(R.string.pick_your_treat)
            statusText.visibility = View.VISIBLE
            statusText.text = getString(R.string.credit_sent_to_machine)
        }
    }

    /**
     * Only the status "purchase_in_progress" keeps the screen open; any other status, a null
     * result or a request error closes it.
     */
    private fun cancelTransaction() {
        cancelSessionDisposable.dispose()
        cancelSessionDisposable = CloudRequester
            .cancelTreatSession(deviceId, CodeBody(shortId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val status = response.result?.status
                if (status == "purchase_in_progress") {
                    showPurchaseAlreadyInProgress()
                } else {
                    finish()
                }
            }, {
                Timber.w(it, "Error while cancelling session!")
                finish()
            })
    }

    private fun showPurchaseAlreadyInProgress() {
        // Repeated cancels leave a single dialog; onStop also dismisses it.
        purchaseInProgressDialog?.dismiss()
        purchaseInProgressDialog = AlertDialog.Builder(this)
            .setTitle(R.string.sale_in_progress)
            .setMessage(R.string.machine_has_already_started_dispensing_product)
            .setPositiveButton(R.string.ok) { _, _ -> finish() }
            .show()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_close_discount)
            it.title = ""
        }
    }

    /**
     * The close icon acts like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setShortIdOrDie() {
        // When shortId is null, the splash screen is opened and this one finishes; the return
        // leaves only this helper, so shortId stays unset.
        shortId = Storage.shortId ?: run {
            Timber.w("WTF we have a null shortID ?")
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
    }

    companion object {
        // Session lifetime in milliseconds
        private const val TIMEOUT = 60000

        /**
         * The launch time is stamped here, so the countdown runs from the moment the screen is
         * requested.
         */
        fun open(context: Context, deviceId: String) {
            context.startActivity(Intent(context, PickYourTreatActivity::class.java).apply {
                putExtra("deviceId", deviceId)
                putExtra("started", System.currentTimeMillis())
            })
        }
    }
}
