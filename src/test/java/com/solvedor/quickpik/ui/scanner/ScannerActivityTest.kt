/*
 * Exercises the main scanner screen against a test server where CODE01 is the user and M1 a known
 * machine, with camera permission granted. start builds the screen from an Intent whose optional
 * machine extra makes the screen check that machine without scanning, and settles before any view
 * is read. The tests cover how wallet amounts and coupons fill the balance area and logout under
 * an expired token. They also cover QR frames fed through Robolectric's shadow camera, the machine
 * check and its error messages, top-up mode, the side menu and which sign-in items show.
 */
package com.solvedor.quickpik.ui.scanner

import android.Manifest
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.CameraManager
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.find
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.settle
import com.solvedor.quickpik.startedNext
import com.solvedor.quickpik.ui.balance.BalanceInfoActivity
import com.solvedor.quickpik.ui.profile.ProfileActivity
import com.solvedor.quickpik.ui.purchasehistory.PurchaseHistoryActivity
import com.solvedor.quickpik.ui.splash.SplashActivity
import com.solvedor.quickpik.ui.topup.TopUpWalletActivity
import com.solvedor.quickpik.waitUntil
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {
    private lateinit var server: MiddlewareServer
    private val code = "CODE01"

    @Before
    fun setUp() {
        server = TestServer.withUser(code)
        server.machines.add("M1")
        // Granted on the application shadow before any screen is built, so scanner setup never
        // meets a denied camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun start(machine: String? = null): ActivityController<ScannerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ScannerActivity::class.java).putExtra("machine", machine)
        return Robolectric.buildActivity(ScannerActivity::class.java, intent).setup().also { settle() }
    }

    private fun ScannerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ScannerActivity.visibility(id: Int) = findViewById<View>(id).visibility
    /**
     * Returns the resource id that the top-left corner drawable was created from; the error test
     * compares it with R.drawable.b_1_tl, the frame of the neutral state.
     */
    private fun ScannerActivity.frame() = shadowOf(findViewById<ImageView>(R.id.topLeft).drawable).createdFromResId

    @Test
    fun balanceShowsTheFirstWalletAndADiscountCoupon() {
        // Wallet amounts are kept in minor units: 1250 shows as 12.5 USD, the same text that
        // formatAmount(12.5, USD) gives.
        server.account(code).apply { amount = 1250; currency = "USD" }
        server.giveCoupon(code, "percentage", discount = 20, expiresAt = 4102444800)
        val scanner = start().get()
        assertEquals(Balance.formatAmount(12.5f, "USD"), scanner.text(R.id.myBalance))
        assertEquals("Discount", scanner.text(R.id.couponsCaption))
        assertEquals("20%", scanner.text(R.id.couponsValue))
        assertEquals(View.VISIBLE, scanner.visibility(R.id.expiresAt))
        // Only a fragment of the formatted expiry is checked, so the test holds whatever date
        // format the locale produces.
        assertTrue(scanner.text(R.id.expiresAt).contains("2100"))
        assertEquals("Scan the QR code on the machine", scanner.text(R.id.instructions))
    }

    @Test
    fun couponRules() {
        // A free coupon with amount 3 shows as a count of treats, and the add-balance button stays
        // available.
        server.giveCoupon(code, "free", amount = 3f)
        var scanner = start().get()
        assertEquals("Free treats", scanner.text(R.id.couponsCaption))
        assertEquals("3x", scanner.text(R.id.couponsValue))
        assertEquals(View.VISIBLE, scanner.visibility(R.id.addBalance))

        // The free coupon is not cleared, so here a 100% coupon sits beside it and wins: the
        // balance reads Unlimited and both the add-balance button and the coupon area are hidden.
        server.giveCoupon(code, "percentage", discount = 100)
        scanner = start().get()
        assertEquals("Unlimited", scanner.text(R.id.myBalance))
        assertEquals(View.GONE, scanner.visibility(R.id.addBalance))
        assertEquals(View.GONE, scanner.visibility(R.id.coupons))
    }

    @Test
    fun theExpiryGoesWithItsCouponOnTheOpenScanner() {
        val controller = start()
        val scanner = controller.get()
        // Replaces the user's coupons with at most one new coupon, then pauses and resumes the
        // same screen. The resume is what brings the new coupons onto this screen, which is never
        // rebuilt, so a view left over from the last coupon would stay visible.
        fun coupon(type: String?, amount: Float? = null, discount: Int? = null, expiresAt: Long? = null) {
            server.account(code).coupons.clear()
            type?.let { server.giveCoupon(code, it, amount, discount, expiresAt) }
            controller.pause().resume()
            settle()
        }
        // Each pass first shows an expiring 15% coupon, then replaces it with a free coupon, with
        // no coupon or with a 100% coupon. In every case the expiry line must be hidden
        // afterwards.
        listOf<() -> Unit>({ coupon("free", amount = 2f) }, { coupon(null) }, { coupon("percentage", discount = 100) }).forEach { next ->
            coupon("percentage", discount = 15, expiresAt = 4133980800)
            assertTrue(scanner.text(R.id.expiresAt).contains("2101"))
            next()
            // a pause also leaves top-up mode, which shows the expiry again if its text stayed
            controller.pause().resume()
            assertEquals(View.GONE, scanner.visibility(R.id.expiresAt))
        }
        // The last pass left the 100% coupon in place.
        assertEquals("Unlimited", scanner.text(R.id.myBalance))
    }

    @Test
    fun nothingToSpendOrNewUserShowsZeroAndNoCreditInstructions() {
        // With no account set up, the balance shows zero in EUR.
        val scanner = start().get()
        assertEquals(Balance.formatAmount(0f, "EUR"), scanner.text(R.id.myBalance))
        // The second screen is built after server.account(code) has been called. With nothing to
        // spend it also hides the coupons and asks the user to add balance first.
        server.account(code)
        val existing = start().get()
        assertEquals(Balance.formatAmount(0f, "EUR"), existing.text(R.id.myBalance))
        assertEquals(View.GONE, existing.visibility(R.id.coupons))
        assertEquals("Add balance to your wallet, then scan the QR code on the machine", existing.text(R.id.instructions))
    }

    @Test
    fun unauthorizedLogsOutToTheSplash() {
        // Under the token "expired" the screen must log out: clear the stored short id, finish and
        // start the splash screen.
        Storage.token = "expired"
        val scanner = start().get()
        waitUntil { scanner.isFinishing }
        assertNull(Storage.shortId)
        assertEquals(SplashActivity::class.java.name, scanner.startedNext())
    }

    /** The camera's part: a preview frame for each text that holds it as a QR code, through Robolectric's shadow camera. */
    private fun scan(scanner: ScannerActivity, vararg texts: String) {
        // The decorated view wraps the barcode view, which owns the camera preview and its
        // TextureView.
        val barcodeView = scanner.findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).barcodeView
        val textureView = barcodeView.find<TextureView>()!!
        val texture = SurfaceTexture(0)
        textureView.setSurfaceTexture(texture)
        // Setting a texture does not call the listener, so the availability callback is invoked
        // here with the view's size; that is what lets the barcode view open its preview.
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, textureView.width, textureView.height)
        // The preview does not start at once, so frames are fed only after the view reports it as
        // active.
        waitUntil { barcodeView.isPreviewActive }
        settle()
        // the library keeps its camera to itself
        val manager = barcodeView.cameraInstance.javaClass.getDeclaredField("cameraManager")
            .apply { isAccessible = true }.get(barcodeView.cameraInstance) as CameraManager
        // Each frame is sized from the preview size the camera manager uses, which is the size the
        // decoder reads it with.
        val size = manager.previewSize
        texts.forEach { text ->
            val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
            // The code is drawn half the preview height on each side, so it fits inside the frame
            // with a margin.
            val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2)
            // Centres the code: with a 640×480 preview and a 240-pixel code, left = (640 − 240) /
            // 2 = 200 and top = (480 − 240) / 2 = 120.
            val left = (size.width - qr.width) / 2
            val top = (size.height - qr.height) / 2
            for (y in 0 until qr.height) for (x in 0 until qr.width) {
                // Only luminance bytes are written. Each dark module becomes 0 (black) at row top
                // + y and column left + x, and the chroma bytes stay untouched.
                if (qr.get(x, y)) frame[(top + y) * size.width + left + x] = 0
            }
            // Hands the frame to the preview callback the library registered on the shadow camera,
            // as a real camera frame would arrive.
            shadowOf(manager.camera).invokePreviewCallback(frame)
            // Each frame is settled before the next, so the screen has handled one code before the
            // following one arrives.
            settle()
        }
    }

    @Test
    fun aScannedQrCodeIsCheckedWithTheServer() {
        server.account(code).amount = 200
        // The shadow camera is given a camera 0 before the screen is built, so the scanner has a
        // camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val scanner = start().get()
        // a site's address, with no machine code, is passed over
        scan(scanner, "https://company.example", "https://company.example/machine/TTE=")
        // The session on M1 can only come from the second code, because the first one is passed
        // over.
        waitUntil { server.sessions["M1"] == code }
        settle()
        assertEquals(PickYourTreatActivity::class.java.name, scanner.startedNext())
    }

    @Test
    fun machineCheckOpensTheTreatScreen() {
        server.account(code).amount = 200
        // A machine in the Intent is checked during setup. With 200 in the wallet the check
        // succeeds, the session is opened and the treat screen starts.
        val scanner = start("M1").get()
        assertEquals(PickYourTreatActivity::class.java.name, scanner.startedNext())
        assertEquals(code, server.sessions["M1"])
    }

    @Test
    fun machineCheckErrorsShowTheirMessageThenResume() {
        // M9 is not among the server's machines, so the check fails with the not-valid message.
        val intent = Intent(RuntimeEnvironment.getApplication(), ScannerActivity::class.java).putExtra("machine", "M9")
        val controller = Robolectric.buildActivity(ScannerActivity::class.java, intent).setup()
        val scanner = controller.get()
        waitUntil { scanner.text(R.id.codeNotValid).isNotEmpty() }
        assertEquals("Your ID is not valid for this machine", scanner.text(R.id.codeNotValid))
        // Robolectric runs the message's animations at once: the scanner has resumed, in the neutral frame.
        assertEquals(0f, scanner.findViewById<View>(R.id.codeNotValid).alpha)
        assertEquals(View.VISIBLE, scanner.visibility(R.id.instructions))
        assertEquals(R.drawable.b_1_tl, scanner.frame())

        // newIntent gives the same open screen a new machine. M1 is known, but this time the check
        // fails on funds.
        controller.newIntent(Intent().putExtra("machine", "M1"))
        settle()
        assertEquals("Insufficient funds", scanner.text(R.id.codeNotValid))

        // Blocking the account changes the answer for the same machine.
        server.account(code).blocked = true
        controller.newIntent(Intent().putExtra("machine", "M1"))
        settle()
        assertEquals("Your account is suspended", scanner.text(R.id.codeNotValid))
        // a gateway's empty error page, to the check and to the profile fetched after it, crashes nothing
        val crashes = mutableListOf<Throwable>()
        // RxJava hands any error that escapes a stream to this handler, so the list collects every
        // such error, and it must stay empty.
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        // From here on every server reply is a 502 with an empty body.
        server.outage = MockResponse().setResponseCode(502)
        controller.newIntent(Intent().putExtra("machine", "M1"))
        settle()
        // The default handler is restored before the asserts, so a failing assert cannot leave it
        // installed.
        RxJavaPlugins.reset()
        assertEquals("Something went wrong. Please try again.", scanner.text(R.id.codeNotValid))
        assertEquals(emptyList<Throwable>(), crashes)
        // No screen may start after a failed check.
        assertNull(scanner.startedNext())
    }

    @Test
    fun topUpModeAsksForCashCollectAndIsLeftByBackHamburgerAndPause() {
        val controller = start()
        val scanner = controller.get()
        val hamburger = scanner.findViewById<ImageView>(R.id.hamburger)
        // Entering top-up mode shows the caption and status and turns the hamburger icon into a
        // back arrow.
        scanner.findViewById<View>(R.id.addBalance).performClick()
        assertEquals(View.VISIBLE, scanner.visibility(R.id.topUpWalletCaption))
        assertEquals("Put coins in the machine, then scan its QR code", scanner.text(R.id.status))
        assertEquals(R.drawable.back_arrow, shadowOf(hamburger.drawable).createdFromResId)
        // A machine check in top-up mode records the machine for cash on the server, starts the
        // top-up screen and leaves the mode.
        controller.newIntent(Intent().putExtra("machine", "M1"))
        settle()
        assertEquals(TopUpWalletActivity::class.java.name, scanner.startedNext())
        assertEquals("M1", server.account(code).cashMachine)
        assertEquals(View.GONE, scanner.visibility(R.id.topUpWalletCaption))

        // The mode is entered again before each exit: a click on the back arrow, a back press and
        // a pause must each leave it.
        scanner.findViewById<View>(R.id.addBalance).performClick()
        hamburger.performClick()
        assertEquals(View.GONE, scanner.visibility(R.id.topUpWalletCaption))
        assertEquals(R.drawable.ic_hamburger, shadowOf(hamburger.drawable).createdFromResId)
        scanner.findViewById<View>(R.id.addBalance).performClick()
        scanner.onBackPressed()
        assertEquals(View.GONE, scanner.visibility(R.id.topUpWalletCaption))
        scanner.findViewById<View>(R.id.addBalance).performClick()
        controller.pause()
        assertEquals(View.GONE, scanner.visibility(R.id.topUpWalletCaption))
    }

    @Test
    fun sideMenuOpensTheScreens() {
        val scanner = start().get()
        // Each click is checked right after it, so every menu item is matched with the screen it
        // started.
        mapOf(
            R.id.sidemenuProfile to ProfileActivity::class.java.name,
            R.id.sidemenuHistory to PurchaseHistoryActivity::class.java.name,
            R.id.sidemenuWallet to BalanceInfoActivity::class.java.name
        ).forEach { (item, screen) ->
            scanner.findViewById<View>(item).performClick()
            assertEquals(screen, scanner.startedNext())
        }
        scanner.findViewById<View>(R.id.sidemenuReport).performClick()
        val chooser = shadowOf(scanner).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("mailto:support@company.example", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        // Without activity checking, Robolectric records the VIEW Intent even when no app resolves
        // it.
        scanner.findViewById<View>(R.id.sidemenuTerms).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(scanner).nextStartedActivity.action)
        // With checkActivities(true), Robolectric refuses an Intent that nothing resolves, so the
        // terms item has to fall back to the in-app terms screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        scanner.findViewById<View>(R.id.sidemenuTerms).performClick()
        assertEquals(TermsOfServiceActivity::class.java.name, scanner.startedNext())
        assertEquals("Version 1.2.7", scanner.text(R.id.appVersion))
    }

    @Test
    fun signUpAndLogInShowOnlyWithNoPinAndNoToken() {
        // With no pin stored, sign-up and log-in show and logout is hidden.
        var scanner = start().get()
        assertEquals(View.VISIBLE, scanner.visibility(R.id.signUp))
        assertEquals(View.VISIBLE, scanner.visibility(R.id.logIn))
        assertEquals(View.GONE, scanner.visibility(R.id.sidemenuLogout))
        // Storing a pin swaps them. Logging out must then clear the pin and the short id and
        // finish the screen.
        Storage.pin = "1234"
        scanner = start().get()
        assertEquals(View.GONE, scanner.visibility(R.id.signUp))
        assertEquals(View.VISIBLE, scanner.visibility(R.id.sidemenuLogout))
        scanner.findViewById<View>(R.id.sidemenuLogout).performClick()
        assertNull(Storage.pin)
        assertNull(Storage.shortId)
        assertTrue(scanner.isFinishing)
    }
}
