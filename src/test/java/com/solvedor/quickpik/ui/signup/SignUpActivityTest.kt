/*
 * Walks the e-mail sign-up flow against a test server that records the hash it mails to each
 * address. signUp fills the e-mail field of SignUpActivity and clicks sign up; verification opens
 * VerificationActivity from a VIEW Intent carrying a link, as a mail link would. The main test
 * goes from sign-up to the mail-sent screen, a resend, verification with a PIN and finally the
 * scanner. Each screen gets the Intent the previous one started and the hash the server mailed
 * last. The other tests cover server errors shown as toasts, a failed resend, and the PIN, hash
 * and link checks on verification.
 */
package com.solvedor.quickpik.ui.signup

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.startedNext
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.waitUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignUpActivityTest {
    private lateinit var server: MiddlewareServer
    private val code = "CODE01"

    @Before
    fun setUp() {
        server = TestServer.withUser(code)
    }

    /**
     * Returns right after the click; the caller then waits for whatever the request leads to.
     */
    private fun signUp(email: String): SignUpActivity {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<View>(R.id.signUp).performClick()
        return activity
    }

    private fun verification(link: String) =
        Robolectric.buildActivity(VerificationActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun signUpMailResendAndVerificationLinkEndInTheScanner() {
        val signUp = signUp("ann@mail.example")
        waitUntil { signUp.isFinishing }
        val mailSentIntent = shadowOf(signUp).nextStartedActivity
        assertEquals(VerificationEmailSentActivity::class.java.name, mailSentIntent.component!!.className)
        val firstHash = server.mailedHashes["ann@mail.example"]!!

        // The mail-sent screen is built from the exact Intent that sign-up started, so it keeps
        // whatever extras sign-up put on it.
        val mailSent = Robolectric.buildActivity(VerificationEmailSentActivity::class.java, mailSentIntent).setup().get()
        val progress = mailSent.findViewById<View>(R.id.progress)
        // Resend shows the progress view at once and hides it when done. The server must then have
        // mailed a new hash, which replaces the first.
        mailSent.findViewById<View>(R.id.resend).performClick()
        assertEquals(View.VISIBLE, progress.visibility)
        waitUntil { progress.visibility == View.GONE }
        val hash = server.mailedHashes["ann@mail.example"]!!
        assertNotEquals(firstHash, hash)

        val verification = verification("https://company.example/verify?hash=$hash")
        // A four-digit PIN; a successful verification stores it together with a token and then
        // opens the scanner.
        verification.findViewById<EditText>(R.id.pin).setText("4321")
        verification.findViewById<View>(R.id.signUp).performClick()
        waitUntil { verification.isFinishing }
        assertEquals("4321", Storage.pin)
        assertTrue(Storage.token != null)
        assertEquals(ScannerActivity::class.java.name, verification.startedNext())
    }

    @Test
    fun aServerErrorToastsTheServersMessage() {
        // For an invalid address the server's own message is toasted as is. A 502 with an HTML
        // body carries no such message, so the generic text is shown instead.
        val activity = signUp("not an address")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("invalid email", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        server.outage = MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>")
        signUp("ann@mail.example")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong. Please try again." }
    }

    @Test
    fun aFailedResendToasts() {
        // A mail-sent screen for an address that never signed up, with register set to false. Its
        // resend must fail with the generic toast and hide the progress view again.
        val intent = Intent().putExtra("email", "nobody@mail.example").putExtra("register", false)
            .setClass(org.robolectric.RuntimeEnvironment.getApplication(), VerificationEmailSentActivity::class.java)
        val mailSent = Robolectric.buildActivity(VerificationEmailSentActivity::class.java, intent).setup().get()
        mailSent.findViewById<View>(R.id.resend).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, mailSent.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun verificationRefusesOtherPinLengthsBadHashesAndLinksWithoutHash() {
        val activity = verification("https://company.example/verify?hash=unknown")
        // A three-digit PIN is refused at once, with no wait, and no PIN is stored.
        activity.findViewById<EditText>(R.id.pin).setText("123")
        activity.findViewById<View>(R.id.signUp).performClick()
        assertEquals("Invalid PIN: enter 4 digits", ShadowToast.getTextOfLatestToast())
        assertNull(Storage.pin)
        // A valid PIN with an unknown hash fails with the generic toast, and the screen finishes
        // without a token.
        activity.findViewById<EditText>(R.id.pin).setText("1234")
        activity.findViewById<View>(R.id.signUp).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        assertNull(Storage.token)
        // A link with no hash parameter finishes the screen during setup.
        assertTrue(verification("https://company.example/verify").isFinishing)
    }
}
