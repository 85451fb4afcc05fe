/*
 * Checks the about screen and the terms-of-service screen. The first test opens the about screen
 * through AboutActivity.open from a plain caller. It reads the id and version texts, then clicks
 * each link and inspects the Intent that link started: another screen, a VIEW Intent and an e-mail
 * chooser. The second test builds the terms screen directly and checks its action-bar title and
 * that navigating up finishes it.
 */
package com.solvedor.quickpik.ui.scanner

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.startedNext
import com.solvedor.quickpik.ui.purchasehistory.PurchaseHistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Before
    fun setUp() {
        // The returned server is not kept here; the id that the screen shows comes from
        // Storage.shortId, which is set next.
        TestServer.fresh()
        Storage.shortId = "CODE01"
    }

    @Test
    fun aboutShowsIdAndVersionAndOpensItsLinks() {
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        AboutActivity.open(caller)
        val activity = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        assertEquals("Your ID: CODE01", activity.findViewById<TextView>(R.id.code).text.toString())
        assertEquals("Version 1.2.7 (127)", activity.findViewById<TextView>(R.id.version).text.toString())
        activity.findViewById<View>(R.id.purchaseHistory).performClick()
        assertEquals(PurchaseHistoryActivity::class.java.name, activity.startedNext())
        activity.findViewById<View>(R.id.termsOfService).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<View>(R.id.contactUs).performClick()
        // Contact also goes through a chooser, so the mail address is read from the Intent wrapped
        // inside it.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("mailto:support@company.example", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun termsShowsItsTitleAndClosesOnUp() {
        val activity = Robolectric.buildActivity(TermsOfServiceActivity::class.java).setup().get()
        assertEquals("Terms of service", activity.supportActionBar!!.title)
        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
    }
}
