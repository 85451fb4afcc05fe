/*
 * Shows the camera scanner alongside the user's balance and coupons, and sends each scanned
 * machine ID to the backend to decide whether to open the treat picker, open the cash top-up
 * screen or show an error. Top-up mode has no field of its own: it exists only as the visibility
 * of the topUpWalletCaption view, which addBalance turns on and hideTopUpControls turns off, and
 * that flag travels with each validation request. The profile is fetched on every resume and
 * disposed on pause. onCreate must call setShortIdOrDie before any scan result can arrive, because
 * onDeviceId reads shortId.
 */
package com.solvedor.quickpik.ui.scanner

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.CloudRequester
import com.solvedor.quickpik.network.MiddlewareService
import com.solvedor.quickpik.network.Response
import com.solvedor.quickpik.network.RestErrorResponse
import com.solvedor.quickpik.network.models.receive.Coupon
import com.solvedor.quickpik.network.models.receive.DiscountCreditInfo
import com.solvedor.quickpik.network.models.receive.Profile
import com.solvedor.quickpik.network.models.receive.Wallet
import com.solvedor.quickpik.network.models.send.ValidateBody
import com.solvedor.quickpik.ui.balance.BalanceInfoActivity
import com.solvedor.quickpik.ui.login.LoginActivity
import com.solvedor.quickpik.ui.profile.ProfileActivity
import com.solvedor.quickpik.ui.purchasehistory.PurchaseHistoryActivity
import com.solvedor.quickpik.ui.signup.SignUpActivity
import com.solvedor.quickpik.ui.splash.SplashActivity
import com.solvedor.quickpik.ui.topup.TopUpWalletActivity
import com.solvedor.quickpik.utils.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import timber.log.Timber

class ScannerActivity : BaseActivity() {

    /**
     * Starts as an already disposed placeholder so onPause can dispose it even before the first
     * request; getProfile replaces it on each call.
     */
    private var profileDisposable: Disposable = Disposables.disposed()

    private lateinit var scanner: BarcodeScanner
    /**
     * Assigned only by setShortIdOrDie and read by onDeviceId when building the validation body.
     */
    private lateinit var shortId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        val balance = findViewById<TextView>(R.id.myBalance)
        // Zero in EUR is shown until the profile arrives; showBalance uses the same default when
        // there is no wallet.
        balance.text = Balance.formatAmount(0f, "EUR")
        findViewById<TextView>(R.id.instructions).setText(R.string.scanner_instructions_no_credit)
        // When no short ID is stored, this starts the splash screen and finishes, but onCreate
        // keeps running the lines below.
        setShortIdOrDie()
        scanner = BarcodeScanner(lifecycle, findViewById(R.id.root), intent)
        // Bound to the activity lifecycle; every decoded value is sent to onDeviceId as a machine
        // ID.
        scanner.getResults()
            .bindToLifecycle(this)
            .subscribe(::onDeviceId)
        findViewById<ImageView>(R.id.hamburger).setOnClickListener {
            // In top-up mode addBalance swaps this icon for a back arrow, so the same button
            // leaves top-up mode instead of opening the drawer.
            if (isTopUpControlsVisible()) {
                hideTopUpControls()
            } else {
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
            }
        }

        Timber.d("Long ID: ${Storage.longId}, short ID: ${Storage.shortId}")

        findViewById<ImageView>(R.id.addBalance).setOnClickListener {
            addBalance()
        }
        setupSidemenu()

        // A machine ID passed through open() starts validation at once, without a scan, but not
        // again when the activity is recreated.
        if (savedInstanceState == null) intent.getStringExtra(EXTRA_MACHINE)?.let(this::onDeviceId)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Covers open() being called while this activity already exists; an intent without the
        // machine extra starts nothing.
        intent?.getStringExtra(EXTRA_MACHINE)?.let(this::onDeviceId)
    }

    /**
     * Enters top-up mode by making topUpWalletCaption visible, which is the flag
     * isTopUpControlsVisible reads. It also hides the credit view and expiry, fades the status
     * text in and fades the instructions out. hideTopUpControls reverses each of these steps.
     */
    private fun addBalance() {
        findViewById<ConstraintLayout>(R.id.credit_view).visibility = View.GONE
        findViewById<TextView>(R.id.topUpWalletCaption).visibility = View.VISIBLE
        findViewById<TextView>(R.id.expiresAt).visibility = View.GONE
        findViewById<ImageView>(R.id.hamburger).setImageResource(R.drawable.back_arrow)
        findViewById<TextView>(R.id.status).setText(R.string.put_coins_in_machine_to_top_up)
        findViewById<TextView>(R.id.status).animate().alpha(1f)
        findViewById<TextView>(R.id.instructions).animate().alpha(0f)
    }

    private fun setupSidemenu() {
        // One listener serves every menu entry and dispatches on the clicked view's ID.
        val handler = View.OnClickListener {
            when (it.id) {
                R.id.sidemenuProfile -> openProfile()
                R.id.sidemenuHistory -> openHistory()
                R.id.sidemenuWallet -> openWallet()
                R.id.sidemenuReport -> openReport()
                R.id.sidemenuTerms -> openTermsOfService()
                R.id.sidemenuLogout -> logout()
                R.id.signUp -> openSignUp()
                R.id.logIn -> openLogIn()
            }
        }
        findViewById<TextView>(R.id.sidemenuProfile).setOnClickListener(handler)
        findViewById<TextView>(R.id.sidemenuHistory).setOnClickListener(handler)
        findViewById<TextView>(R.id.sidemenuWallet).setOnClickListener(handler)
        findViewById<TextView>(R.id.sidemenuTerms).setOnClickListener(handler)
        findViewById<TextView>(R.id.sidemenuReport).setOnClickListener(handler)
        findViewById<TextView>(R.id.sidemenuLogout).setOnClickListener(handler)
        // Sign-up and log-in are shown, and get their listeners, only when neither a PIN nor a
        // token is stored; otherwise only log-out is offered.
        if (Storage.pin == null && Storage.token == null) {
            findViewById<TextView>(R.id.signUp).setOnClickListener(handler)
            findViewById<TextView>(R.id.logIn).setOnClickListener(handler)
            findViewById<TextView>(R.id.signUp).visibility = View.VISIBLE
            findViewById<TextView>(R.id.logIn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.sidemenuLogout).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.sidemenuLogout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.signUp).visibility = View.GONE
            findViewById<TextView>(R.id.logIn).visibility = View.GONE
        }

        findViewById<TextView>(R.id.appVersion).text = getString(R.string.app_version, "1.2.7")
    }

    private fun openProfile() {
        ProfileActivity.open(this)
    }

    private fun openHistory() {
        PurchaseHistoryActivity.start(this)
    }

    private fun openWallet() {
        BalanceInfoActivity.start(this)
    }

    private fun openReport() {
        startActivity(
            Intent.createChooser(
                Intent(
                    Intent.ACTION_SENDTO,
                    Uri.parse("mailto:support@company.example")
                ), getString(R.string.contact_us_title)
            )
        )
    }

    private fun openTermsOfService() {
        // If starting the browser intent throws, for example when no installed app can handle it,
        // the in-app terms screen is opened instead.
        try {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/privacy-policy"))
            startActivity(browserIntent)
        } catch (e: Exception) {
            TermsOfServiceActivity.open(this)
        }
    }

    private fun logout() {
        // Wipes the stored session and finishes every activity in the task.
        Storage.clear()
        finishAffinity()
    }

    private fun openSignUp() {
        SignUpActivity.open(this)
    }

    private fun openLogIn() {
        LoginActivity.open(this)
    }

    override fun onResume() {
        super.onResume()
        // The profile is re-read each time the screen comes to the foreground, so the balance is
        // refreshed after returning from other screens.
        getProfile()
        // Before Android M no runtime grant is needed and the scanner resumes at once. Otherwise,
        // while the camera is not granted, the permission is requested and resuming waits for
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION_CAMERA)
        } else {
            resumeScanner()
        }
    }

    override fun onBackPressed() {
        // Back leaves top-up mode first and only closes the screen when that mode is off.
        if (isTopUpControlsVisible()) {
            hideTopUpControls()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        // Cancels any profile request still in flight and leaves top-up mode, so a return to this
        // screen always starts in scan mode.
        profileDisposable.dispose()
        hideTopUpControls()
        super.onPause()
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This checks the permission state directly rather than reading grantResults. After a
        // denial the scanner stays paused, and the next onResume asks again.
        if (requestCode == REQUEST_PERMISSION_CAMERA &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            resumeScanner()
        }
    }

    private fun getProfile() {
        // This request is not bound to the lifecycle; onPause disposes it through
        // profileDisposable. The work runs on the IO scheduler and results arrive on the main
        // thread.
        profileDisposable = CloudRequester.getProfile()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    // A response without a result is routed to the error path like a failed call.
                    if (it.result != null) {
                        onProfileReceived(it.result)
                    } else {
                        onGetProfileError(Exception("No profile!"))
                    }
                },
                { onGetProfileError(it) })
    }

    private fun onProfileReceived(profile: Profile) {
        // Resets the frame from the error colour that showError may have set.
        scanner.setFrameColor(BarcodeScanner.FrameColor.NEUTRAL)
        showBalance(profile.wallets, profile.coupons)
    }

    private fun onGetProfileError(throwable: Throwable) {
        var handled = false
        // Only HTTP errors are inspected: the error body is parsed and two known server messages
        // trigger onNewUser or onAuthorizationError. An unknown message or a JSON parse failure
        // falls through to the warning below. A non-HTTP failure causes no action at all.
        if (throwable is HttpException) {
            val error = throwable.response()?.errorBody()?.string()
            if (error != null) {
                try {
                    val typeToken = object : TypeToken<Response<RestErrorResponse>>() {}.type
                    val response = Gson().fromJson<Response<RestErrorResponse>>(error, typeToken)
                    if (response?.result?.error == ERROR_MESSAGE_NEW_USER) {
                        handled = true
                        onNewUser()
                    } else if (response?.result?.error == ERROR_MESSAGE_UNAUTHORIZED) {
                        handled = true
                        onAuthorizationError()
                    }
                } catch (e: JsonSyntaxException) {
                    Timber.w(e, "Error parsing error response!")
                }
            }
            // Only HTTP errors are logged here
            if (!handled) {
                Timber.w(throwable, "Error requesting profile")
            }
        }
    }

    private fun onNewUser() {
        Timber.d("onNewUser!")
    }

    private fun onAuthorizationError() {
        // Clears the session and finishes the task, then issues the splash screen from this
        // context.
        logout()
        SplashActivity.open(this)
    }

    private fun onDeviceId(deviceId: String) {
        // Carries the stored short ID and whether top-up mode was on when the code was scanned, so
        // the same scan can mean a purchase or a top-up.
        val body = ValidateBody(shortId, isTopUpControlsVisible())
        Timber.d("Device id " + deviceId)
        // Unlike the profile request, this one is bound to the lifecycle. Each scan result starts
        // its own request.
        CloudRequester.canRequestDiscountOrCredit(deviceId, body)
            .bindToLifecycle(this)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    if (response.result != null) {
                        onDiscountCreditResponse(deviceId, response.result)
                    } else {
                        showError()
                    }
                },
                { error ->
                    var errorType = MiddlewareService.ErrorType.GENERIC
                    if (error is HttpException) {
                        // The error body is read once into bodyString and reused for both the log
                        // and the parse.
                        val body = error.response()?.errorBody()
                        val bodyString = body?.string()
                        if (bodyString != null) {
                            Timber.w("Error response: $bodyString")

                            try {
                                val typeToken =
                                    object : TypeToken<Response<RestErrorResponse>>() {}.type
                                val response =
                                    Gson().fromJson<Response<RestErrorResponse>>(
                                        bodyString,
                                        typeToken
                                    )
                                errorType = if (response?.result?.error == ERROR_MESSAGE_EMPTY_WALLET) {
                                    MiddlewareService.ErrorType.INSUFFICIENT_FUNDS
                                } else if (response?.result?.error == ERROR_MESSAGE_USER_BLOCKED) {
                                    MiddlewareService.ErrorType.USER_BLOCKED
                                } else {
                                    MiddlewareService.ErrorType.GENERIC
                                }
                            } catch (e: JsonSyntaxException) {
                                Timber.w(e, "Error parsing error response!")
                            }
                        }
                    }

                    // Every failed validation is reported, with the original error as its cause.
                    FirebaseCrashlytics.getInstance()
                        .recordException(RuntimeException("canRequestDiscountOrCredit failed", error))
                    showError(errorType)
                    // Refreshes the balance after a failure. A successful profile response also
                    // sets the frame back to neutral.
                    getProfile()
                }
            )
    }

    private fun onDiscountCreditResponse(deviceId: String, response: DiscountCreditInfo) {
        // Decision table. If the response carries an error, that error is mapped through
        // MiddlewareService. Otherwise, allowed false or null gives NOT_ELIGIBLE. With allowed
        // true: cash_collect null opens the treat picker, true opens cash top-up, and false gives
        // NOT_ELIGIBLE. For example, allowed=true with cash_collect=true leads to collectCash.
        if (response.error == null) {
            if (response.allowed == true) {
                if (response.cash_collect == null) {
                    PickYourTreatActivity.open(this, deviceId)
                } else if (response.cash_collect == true) {
                    collectCash(deviceId)
                } else {
                    showError(MiddlewareService.ErrorType.NOT_ELIGIBLE)
                }
            } else {
                showError(MiddlewareService.ErrorType.NOT_ELIGIBLE)
            }
        } else {
            showError(MiddlewareService.errorType(response.error))
        }
    }

    private fun collectCash(deviceId: String) {
        // Leaves top-up mode before handing over, so this screen is back in scan mode on return.
        hideTopUpControls()
        TopUpWalletActivity.open(this, deviceId)
    }

    private fun setShortIdOrDie() {
        val id = Storage.shortId
        if (id != null) {
            shortId = id
        } else {
            Timber.w("WTF we have a null shortID ?")
            // Should NOT happen!
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    private fun resumeScanner() {
        // showError hides the instructions; this restores them whenever scanning resumes.
        findViewById<TextView>(R.id.instructions).visibility = View.VISIBLE
        scanner.resume()
    }

    /**
     * A full-discount coupon overrides everything else: it shows unlimited treats, hides the
     * add-balance button and hides the coupon row. Otherwise the first coupon with a
     * discountPercentage wins over the first coupon with free treats, and only the first wallet is
     * shown. balanceShown becomes true when a coupon row is shown or the wallet amount is above
     * zero, and it picks which instruction text appears.
     */
    private fun showBalance(walletsList: List<Wallet>, couponsList: List<Coupon>) {
        var balanceShown = false
        if (couponsList.firstOrNull { coupon -> coupon.isFullDiscount() } == null) {
            val couponWithDiscount = couponsList.firstOrNull { coupon -> coupon.discountPercentage != null }
            val couponWithFreeTreats = couponsList.firstOrNull { coupon -> coupon.haveFreeTreats() }
            when {
                couponWithDiscount != null -> {
                    findViewById<ConstraintLayout>(R.id.coupons).visibility = View.VISIBLE
                    findViewById<View>(R.id.couponsSeparator).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.couponsCaption).setText(R.string.discount)
                    findViewById<TextView>(R.id.couponsValue).text =
                        "${couponWithDiscount.discount!!}%"
                    if (couponWithDiscount.expires_at != null) {
                        showExpireAt(couponWithDiscount.expires_at)
                    } else {
                        hideExpireAt()
                    }
                    balanceShown = true
                }
                couponWithFreeTreats == null -> {
                    findViewById<ConstraintLayout>(R.id.coupons).visibility = View.GONE
                    findViewById<View>(R.id.couponsSeparator).visibility = View.GONE
                    hideExpireAt()
                    balanceShown = false
                }
                else -> {
                    findViewById<ConstraintLayout>(R.id.coupons).visibility = View.VISIBLE
                    findViewById<View>(R.id.couponsSeparator).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.couponsCaption).setText(R.string.free_teats)
                    // The amount is truncated to a whole number, so 3.0 is shown as "3x".
                    findViewById<TextView>(R.id.couponsValue).text = "${couponWithFreeTreats.amount!!.toInt()}x"
                    if (couponWithFreeTreats.expires_at != null) {
                        showExpireAt(couponWithFreeTreats.expires_at)
                    } else {
                        hideExpireAt()
                    }
                    balanceShown = true
                }
            }
            findViewById<ImageView>(R.id.addBalance).visibility = View.VISIBLE
            val wallet = walletsList.firstOrNull()
            if (wallet != null) {
                findViewById<TextView>(R.id.myBalance).text =
                    Balance.formatAmount(wallet.amount / 100f, wallet.currency)
                if (wallet.amount > 0) {
                    balanceShown = true
                }
            } else {
                findViewById<TextView>(R.id.myBalance).text = Balance.formatAmount(0f, "EUR")
            }
        } else {
            findViewById<TextView>(R.id.myBalance).setText(R.string.free_treats_unlimited)
            findViewById<ImageView>(R.id.addBalance).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.coupons).visibility = View.GONE
            findViewById<View>(R.id.couponsSeparator).visibility = View.GONE
            hideExpireAt()
            balanceShown = true
        }
        if (balanceShown) {
            findViewById<TextView>(R.id.instructions).setText(R.string.scanner_instructions)
        } else {
            findViewById<TextView>(R.id.instructions).setText(R.string.scanner_instructions_no_credit)
        }
    }

    private fun showExpireAt(expiresAt: Long) {
        findViewById<TextView>(R.id.expiresAt).visibility = View.VISIBLE
        // expiresAt is multiplied by 1000, treating it as seconds and turning it into
        // milliseconds. Only the date is shown.
        findViewById<TextView>(R.id.expiresAt).text =
            DateUtils.formatDateTime(this, expiresAt * 1000, DateUtils.FORMAT_SHOW_DATE)
    }

    private fun hideExpireAt() {
        // The text is cleared as well as hidden, because hideTopUpControls re-shows the expiry
        // only when this text is not blank.
        findViewById<TextView>(R.id.expiresAt).text = null
        findViewById<TextView>(R.id.expiresAt).visibility = View.GONE
    }

    private fun showError(type: MiddlewareService.ErrorType = MiddlewareService.ErrorType.GENERIC) {
        // Hides the instructions, turns the frame to the error colour and fades the message in.
        // After a 2000 ms hold the message fades out, then resumeScanner brings the instructions
        // back.
        findViewById<TextView>(R.id.instructions).visibility = View.GONE
        scanner.setFrameColor(BarcodeScanner.FrameColor.ERROR)
        val resId = when (type) {
            MiddlewareService.ErrorType.GENERIC -> R.string.generic_error
            MiddlewareService.ErrorType.NOT_ELIGIBLE -> R.string.scanner_id_not_valid_for_this_machine
            MiddlewareService.ErrorType.USER_BLOCKED -> R.string.account_suspended
            MiddlewareService.ErrorType.INSUFFICIENT_FUNDS -> R.string.insufficient_funds_error
        }
        findViewById<TextView>(R.id.codeNotValid).setText(resId)
        findViewById<TextView>(R.id.codeNotValid)
            .animate()
            .setStartDelay(0)
            .alpha(1f)
            .withEndAction {
                findViewById<TextView>(R.id.codeNotValid)
                    .animate()
                    .setStartDelay(2000)
                    .alpha(0f)
                    .withEndAction {
                        resumeScanner()
                    }
            }

        // Any error also ends top-up mode.
        if (isTopUpControlsVisible()) {
            hideTopUpControls()
        }
    }

    /**
     * This visibility is the only record of top-up mode; every check of that mode reads it here.
     */
    private fun isTopUpControlsVisible() =
        findViewById<TextView>(R.id.topUpWalletCaption).visibility == View.VISIBLE

    private fun hideTopUpControls() {
        findViewById<TextView>(R.id.topUpWalletCaption).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.credit_view).visibility = View.VISIBLE
        // The expiry is shown again only if showExpireAt left a date in it; hideExpireAt clears
        // the text so that no stale date returns.
        if (!findViewById<TextView>(R.id.expiresAt).text.isNullOrBlank()) {
            findViewById<TextView>(R.id.expiresAt).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.status).animate().alpha(0f)
        findViewById<TextView>(R.id.instructions).animate().alpha(1f)
        findViewById<ImageView>(R.id.hamburger).setImageResource(R.drawable.ic_hamburger)
    }

    companion object {
        /**
         * Each constant is compared for exact equality with the error field of a parsed error
         * body.
         */
        const val ERROR_MESSAGE_NEW_USER = "no action made to create user till now"
        const val ERROR_MESSAGE_EMPTY_WALLET = "user does not have coupons and money in wallet"
        const val ERROR_MESSAGE_UNAUTHORIZED = "unauthorized"
        const val ERROR_MESSAGE_USER_BLOCKED = "user blocked"

        /**
         * Ties the request in onResume to the check in onRequestPermissionsResult.
         */
        const val REQUEST_PERMISSION_CAMERA = 1

        private const val EXTRA_MACHINE = "machine"

        /**
         * With no machine ID the extra is null, so onCreate and onNewIntent read null and start no
         * validation.
         */
        fun open(context: Context, machineId: String? = null) {
            context.startActivity(
                Intent(
                    context,
                    ScannerActivity :: class.java
                ).apply { putExtra(EXTRA_MACHINE, machineId) }
            )
        }
    }
}
