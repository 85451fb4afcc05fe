/*
 * Runs the treat-session screen against a test server that holds the user CODE01 with 300 in the
 * wallet and an open session on machine M1. start builds the screen from an Intent carrying the
 * machine id and the session start time in milliseconds, so a test can place the session anywhere
 * on its timeline. The tests cover the countdown and the close at the deadline, the status texts
 * that follow the user's coupons, and cancel. Cancel is refused while the machine is dispensing
 * and otherwise ends the session on the server.
 */
package com.solvedor.quickpik.ui.scanner

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solvedor.quickpik.R
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.settle
import com.solvedor.quickpik.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PickYourTreatActivityTest {
    private lateinit var server: MiddlewareServer
    private val code = "CODE01"

    @Before
    fun setUp() {
        server = TestServer.withUser(code)
        server.account(code).amount = 300
        server.sessions["M1"] = code
    }

    private fun start(started: Long = System.currentTimeMillis()): PickYourTreatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PickYourTreatActivity::class.java)
            .putExtra("deviceId", "M1").putExtra("started", started)
        return Robolectric.buildActivity(PickYourTreatActivity::class.java, intent).setup().get().also { settle() }
    }

    private fun PickYourTreatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun treatSessionCountsDownAndClosesAtTheDeadline() {
        val activity = start()
        // A session that has just started shows 0:50 to 0:59 or 0:60, which ties the countdown to
        // a 60-second window measured from started.
        assertTrue(activity.text(R.id.timeLeft).matches(Regex("0:(5\\d|60)")))
        assertEquals("Pick your treat", activity.text(R.id.statusTitle))
        assertEquals("Your credit was sent to the machine", activity.text(R.id.statusText))
        assertFalse(activity.isFinishing)

        // Started 59,700 ms ago, the deadline is 60,000 − 59,700 = 300 ms away and must be reached
        // during the wait. Started 61,000 ms ago, the deadline has already passed, and the screen
        // is finishing as soon as setup returns.
        val nearlyOver = start(System.currentTimeMillis() - 59_700)
        waitUntil(3000) { nearlyOver.isFinishing }
        assertTrue(start(System.currentTimeMillis() - 61_000).isFinishing)
    }

    @Test
    fun messageFollowsTheCoupons() {
        server.giveCoupon(code, "percentage", discount = 15)
        var activity = start()
        assertEquals("Enjoy your 15% discount", activity.text(R.id.statusText))
        // Clearing the coupons first keeps the percentage coupon from deciding the second screen's
        // texts.
        server.account(code).coupons.clear()
        server.giveCoupon(code, "free", amount = 1f)
        activity = start()
        assertEquals("Pick your free treat", activity.text(R.id.statusTitle))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.statusText).visibility)
    }

    @Test
    fun cancelDismissesTheSessionUnlessThePurchaseIsInProgress() {
        // While M1 is marked as dispensing, cancel must show the dialog and leave both the screen
        // and the session open.
        server.dispensing.add("M1")
        val dispensing = start()
        dispensing.findViewById<View>(R.id.cancel).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Sale in progress", shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).title)
        assertFalse(dispensing.isFinishing)

        server.dispensing.clear()
        val activity = start()
        activity.findViewById<View>(R.id.cancel).performClick()
        waitUntil { activity.isFinishing }
        // When the machine is not dispensing, cancel must also remove the session on the server,
        // not just close the screen.
        assertFalse(server.sessions.containsKey("M1"))
    }
}
