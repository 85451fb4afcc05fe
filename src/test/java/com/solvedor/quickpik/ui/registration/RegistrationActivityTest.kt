/*
 * Drives the registration screen in Robolectric against an in-process test server. Each test
 * builds a plain caller activity, lets RegistrationActivity.open start the screen for the code
 * CODE01, and then runs the Intent it recorded. setUp maps that code to the long id on the server
 * and stores the same long id, so each test changes only whether the server marks the code
 * validated or whether the stored long id is cleared. Results are read back from Storage, view
 * visibility, the shown dialog and the next started activity.
 */
package com.solvedor.quickpik.ui.registration

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.startedNext
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
    private lateinit var server: MiddlewareServer

    @Before
    fun setUp() {
        server = TestServer.fresh()
        server.codes["CODE01"] = "long"
        Storage.longId = "long"
    }

    /**
     * Going through open, rather than building the Intent by hand, means the screen gets whatever
     * extras open puts on it; the caller's shadow hands back that recorded Intent.
     */
    private fun open(): RegistrationActivity {
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        RegistrationActivity.open(caller, "CODE01")
        return Robolectric.buildActivity(RegistrationActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    }

    @Test
    fun aValidatedIdIsStoredAndOpensTheScanner() {
        server.validated.add("CODE01")
        val activity = open()
        activity.findViewById<View>(R.id.checkIdStatus).performClick()
        waitUntil { activity.findViewById<View>(R.id.registrationSuccessTitle).visibility == View.VISIBLE }
        assertEquals("CODE01", Storage.shortId)
        // The screen can still be open when the success title appears, so the test waits for it to
        // finish before reading which screen it started.
        waitUntil { activity.isFinishing }
        assertEquals(ScannerActivity::class.java.name, activity.startedNext())
    }

    @Test
    fun aNotValidatedIdOrNoLongIdShowsTheNotVerifiedDialog() {
        // The first pass keeps the long id from setUp but has no server validation; the second
        // also clears the stored long id. Both passes must end in the same dialog, with no short
        // id stored and the screen still open.
        listOf(true, false).forEach { withLongId ->
            if (!withLongId) Storage.longId = null
            val activity = open()
            activity.findViewById<View>(R.id.checkIdStatus).performClick()
            waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            assertEquals("ID not verified", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).title)
            // A dismissed dialog is no longer showing, so on the second pass the wait succeeds
            // only once a new dialog opens.
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
            assertNull(Storage.shortId)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun sendViaEmailOffersTheId() {
        val activity = open()
        activity.findViewById<View>(R.id.sendViaEmail).performClick()
        // The e-mail action goes through a chooser, so the id is read from the Intent wrapped
        // inside it as EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("CODE01", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
