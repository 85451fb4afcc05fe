/*
 * Checks the PIN screen against a stored PIN of 1234. Typing alone triggers the check once the
 * entry reaches full length, while a shorter entry is checked only on the Done key. A match opens
 * the scanner and finishes; a mismatch shows a toast, clears the field and starts nothing.
 */
package com.solvedor.quickpik.ui.pin

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.ui.login.LoginActivity
import com.solvedor.quickpik.ui.scanner.ScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PinActivityTest {
    private lateinit var activity: PinActivity
    private lateinit var pin: EditText

    @Before
    fun setUp() {
        TestServer.fresh()
        Storage.pin = "1234"
        activity = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        pin = activity.findViewById(R.id.pin)
    }

    @Test
    fun rightPinOpensTheScanner() {
        // setText alone is enough to run the check; no button is pressed.
        pin.setText("1234")
        assertEquals(ScannerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongPinToastsAndClears() {
        pin.setText("4321")
        assertEquals("Wrong PIN. Try again.", ShadowToast.getTextOfLatestToast())
        // The field is emptied so that the next try starts from nothing.
        assertEquals("", pin.text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun doneKeyChecksAtAnyLength() {
        pin.setText("12")
        // Two digits are not checked while typing, so no toast appears yet.
        assertNull(ShadowToast.getTextOfLatestToast())
        // Done forces the check at any length, so "12" counts as wrong and the screen stays open.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Wrong PIN. Try again.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun forgotPinOpensLogIn() {
        // Forgot PIN must lead to email login.
        activity.findViewById<android.view.View>(R.id.forgotPin).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
