/*
 * Checks login by email. setUp gives one code an account with a known email and stores a second
 * code as this device's short ID. logIn fills the email field and clicks the button. Success moves
 * on to the mail-sent screen; each failure shows a toast.
 */
package com.solvedor.quickpik.ui.login

import android.view.View
import android.widget.EditText
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.startedNext
import com.solvedor.quickpik.ui.signup.VerificationEmailSentActivity
import com.solvedor.quickpik.ui.splash.SplashActivity
import com.solvedor.quickpik.waitUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: MiddlewareServer

    @Before
    fun setUp() {
        server = TestServer.fresh()
        // OLD001 owns the known email, while NEW001 is the code stored on this device.
        server.codes["OLD001"] = "old"
        server.account("OLD001").email = "ann@mail.example"
        server.codes["NEW001"] = "new"
        Storage.shortId = "NEW001"
    }

    private fun logIn(email: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email).setText(email)
        activity.findViewById<View>(R.id.logIn).performClick()
        return activity
    }

    @Test
    fun aKnownEmailOpensTheMailSentScreen() {
        val activity = logIn("ann@mail.example")
        waitUntil { activity.isFinishing }
        assertEquals(VerificationEmailSentActivity::class.java.name, activity.startedNext())
        // The server keeps a mailed hash under the email, which TestServer.verify would later
        // follow.
        assertTrue(server.mailedHashes.containsKey("ann@mail.example"))
    }

    @Test
    fun anUnknownEmailToastsUserNotFound() {
        val activity = logIn("bob@mail.example")
        // Waits for any toast, then checks that it is the not-found text and not the generic one.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("User not found", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun anotherFailureToastsTheGenericError() {
        // A short ID the server does not know causes a failure other than user not found.
        Storage.shortId = "UNKNOWN"
        logIn("ann@mail.example")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        // a gateway's page, and its empty one
        listOf("<html>Bad Gateway</html>", "").forEach {
            server.outage = MockResponse().setResponseCode(502).setBody(it)
            logIn("ann@mail.example")
        }
        waitUntil { ShadowToast.shownToastCount() == 3 }
    }

    @Test
    fun withNoShortIdItOpensTheSplash() {
        Storage.shortId = null
        // Only create() runs, because the activity redirects to the splash and finishes before it
        // would be shown.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertEquals(SplashActivity::class.java.name, activity.startedNext())
        assertTrue(activity.isFinishing)
    }
}
