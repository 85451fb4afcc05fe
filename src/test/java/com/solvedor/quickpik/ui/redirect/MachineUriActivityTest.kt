/*
 * Checks that a machine link opens the scanner with the machine taken from the link when a short
 * ID is stored, and opens the splash when none is. Each test starts with TestServer.fresh, which
 * clears storage.
 */
package com.solvedor.quickpik.ui.redirect

import android.content.Intent
import android.net.Uri
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import com.solvedor.quickpik.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MachineUriActivityTest {
    /**
     * A VIEW intent for a machine link; the scanner's machine extra asserted below must come from
     * its path.
     */
    private val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/machine/TTE="))

    @Before
    fun setUp() {
        TestServer.fresh()
    }

    @Test
    fun machineLinkOpensTheScannerWithTheDecodedMachine() {
        Storage.shortId = "CODE01"
        val activity = Robolectric.buildActivity(MachineUriActivity::class.java, link).setup().get()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ScannerActivity::class.java.name, next.component!!.className)
        assertEquals("M1", next.getStringExtra("machine"))
        // The redirect activity must finish once it has started the scanner.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withNoShortIdTheLinkOpensTheSplash() {
        // Without a stored short ID the link must go to the splash instead of the scanner.
        val activity = Robolectric.buildActivity(MachineUriActivity::class.java, link).setup().get()
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
