package com.solvedor.quickpik.ui.splash

import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: com.solvedor.quickpik.server.MiddlewareServer

    @Before
    fun setUp() {
        server = TestServer.fresh()
    }

    @Test
    fun launcherStartsTheSplash() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.quickPikLogo).visibility)
    }

    @Test
    fun firstStartGetsShortIdAndGoesThroughOnboardingToTheScanner() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val continueButton = activity.findViewById<TextView>(R.id.continueButton)
        waitUntil { continueButton.visibility == View.VISIBLE }
        val longId = Storage.longId!!
        assertEquals(longId, server.codes[Storage.shortId])
        assertEquals("Continue", continueButton.text.toString())
        continueButton.performClick()
        continueButton.performClick()
        assertEquals("Got it", continueButton.text.toString())
        continueButton.performClick()
        waitUntil { activity.isFinishing }
        assertEquals(ScannerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
