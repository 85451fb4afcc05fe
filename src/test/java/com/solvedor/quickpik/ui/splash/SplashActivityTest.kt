/*
 * Robolectric tests of the splash screen, run against the MiddlewareServer that TestServer.fresh
 * returns. Each test seeds the server and Storage, builds SplashActivity and, where server calls
 * are involved, waits with waitUntil for a visible result: a view shown, a dialog, or the activity
 * finishing. It then checks which activity was started next, what Storage holds and which paths
 * the server received. The tests cover the launcher entry, a first start through onboarding to the
 * scanner, a stored ID going to the PIN screen, a server that can't issue codes, and the
 * long-press URL changer.
 */
package com.solvedor.quickpik.ui.splash

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.find
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.ui.pin.PinActivity
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Set in setUp before every test. Tests seed it through issuing, codes and validated, and read
     * back codes and received to see what the activity sent.
     */
    private lateinit var server: MiddlewareServer

    @Before
    fun setUp() {
        server = TestServer.fresh()
    }

    /**
     * Builds the activity through setup(), then blocks in waitUntil until the continue button is
     * visible, so callers start clicking only once onboarding is on screen.
     */
    private fun onboarding(): SplashActivity {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.continueButton).visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun launcherStartsTheSplash() {
        // Resolves the app's launcher intent from the package manager and checks that it names
        // SplashActivity, then starts the activity through that same intent.
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.quickPikLogo).visibility)
    }

    @Test
    fun firstStartGetsShortIdAndGoesThroughOnboardingToTheScanner() {
        val activity = onboarding()
        val continueButton = activity.findViewById<TextView>(R.id.continueButton)
        // The server maps the issued short code to the stored long ID, so the short ID was
        // requested and saved before the button appeared.
        assertEquals(Storage.longId, server.codes[Storage.shortId])
        assertEquals("Continue", continueButton.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.disclaimer).visibility)
        // Two clicks page through onboarding. The label then reads Got it, and the disclaimer,
        // hidden before, is now visible.
        continueButton.performClick()
        continueButton.performClick()
        assertEquals("Got it", continueButton.text.toString())
        val disclaimer = activity.findViewById<TextView>(R.id.disclaimer)
        assertEquals(View.VISIBLE, disclaimer.visibility)
        disclaimer.performClick()
        // nextStartedActivity pops the started intent, so the ACTION_VIEW for the policy page is
        // consumed here and the later call sees the scanner intent.
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertTrue(terms.dataString!!.contains("privacy-policy"))
        continueButton.performClick()
        waitUntil { activity.isFinishing }
        assertEquals(ScannerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(true, Storage.onboardingComplete)
        // Across the whole flow, the stored ID was sent for validation exactly once.
        assertEquals(1, server.received.count { it == "/rest/validate" })
    }

    @Test
    fun nextStartValidatesTheStoredIdAndAsksForThePin() {
        // A long ID, a short ID that the server issued and already validated, and a PIN are
        // stored, so this start skips onboarding and ends on the PIN screen.
        Storage.longId = "long"
        server.codes["ABC123"] = "long"
        server.validated.add("ABC123")
        Storage.shortId = "ABC123"
        Storage.pin = "1234"
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { activity.isFinishing }
        assertEquals(PinActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.continueButton).visibility)
    }

    @Test
    fun aShortIdTheServerCannotIssueEndsInTheIdNotGeneratedDialog() {
        // With issuing off, the server answers /rest with a 500 error, so no short ID is stored.
        server.issuing = false
        val activity = onboarding()
        assertNull(Storage.shortId)
        val continueButton = activity.findViewById<TextView>(R.id.continueButton)
        // Three clicks run past the end of onboarding: two pages, then Got it. Without an ID this
        // brings up the error dialog instead of leaving the screen.
        repeat(3) { continueButton.performClick() }
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals("ID not generated", dialog.title.toString())
        // The activity stays open and starts nothing.
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun urlChangerRefusesBadUrlsAndStoresAGoodOne() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A PIN is stored so the test can check that changing the URL clears it.
        Storage.pin = "1234"
        activity.findViewById<View>(R.id.urlChanger).performLongClick()
        // Long-pressing urlChanger opens an AndroidX AlertDialog. find locates its TextInputLayout
        // and edit text in the dialog's view tree.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val layout = dialog.window!!.decorView.find<TextInputLayout>()!!
        val input = layout.find<TextInputEditText>()!!
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        // Each refused input sets an error on the layout and leaves the dialog open.
        input.setText("not a url")
        ok.performClick()
        assertEquals("Not a valid URL", layout.error.toString())
        input.setText("http://127.0.0.1:9/api")
        ok.performClick()
        assertEquals("The URL must end with /", layout.error.toString())
        assertTrue(dialog.isShowing)

        // A URL that ends in / closes the dialog and is saved as apiUrl. It also clears the stored
        // PIN and toasts a restart notice.
        input.setText("http://127.0.0.1:9/api/")
        ok.performClick()
        assertFalse(dialog.isShowing)
        assertEquals("http://127.0.0.1:9/api/", Storage.apiUrl)
        assertNull(Storage.pin)
        assertEquals("API URL changed. Restart the app.", ShadowToast.getTextOfLatestToast())
    }
}
