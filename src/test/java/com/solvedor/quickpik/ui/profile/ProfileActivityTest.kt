/*
 * Checks the profile screen for a registered user and an unregistered one. registered sets names
 * on the server account, signs up and follows the mailed link so that a token is stored, and then
 * swaps the account's email so a test can show a blank one. deleteConfirmed clicks delete and then
 * the dialog's positive button. The server account is deleted only for a registered user;
 * otherwise only local storage is cleared.
 */
package com.solvedor.quickpik.ui.profile

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.startedNext
import com.solvedor.quickpik.ui.splash.SplashActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private lateinit var server: MiddlewareServer
    private val code = "CODE01"

    @Before
    fun setUp() {
        server = TestServer.withUser(code)
    }

    /** A user who signed up and followed the verification link. */
    private fun registered(email: String = "ann@mail.example") {
        server.account(code).apply { firstName = "Ann"; lastName = "Smith" }
        // Verification always uses the same address, and the email parameter only changes what the
        // server returns afterwards.
        TestServer.verify(code, "ann@mail.example")
        Storage.pin = "1234"
        server.account(code).email = email
    }

    private fun deleteConfirmed(activity: ProfileActivity) {
        activity.findViewById<View>(R.id.deleteAccount).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun aRegisteredUserSeesAndSavesTheProfile() {
        registered()
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The short ID shows at once, while the name needs waitUntil because it arrives from the
        // server.
        assertEquals(code, activity.findViewById<TextView>(R.id.id).text.toString())
        val name = activity.findViewById<EditText>(R.id.name)
        waitUntil { name.text.toString() == "Ann" }
        assertEquals("ann@mail.example", activity.findViewById<EditText>(R.id.email).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emailWrapper).visibility)

        // Two letters break the three-character rule and show a toast. Four letters pass, and the
        // save must reach the server's first name.
        name.setText("Al")
        shadowOf(activity).clickMenuItem(R.id.save)
        assertEquals("Name and surname need at least 3 characters each", ShadowToast.getTextOfLatestToast())
        name.setText("Anna")
        shadowOf(activity).clickMenuItem(R.id.save)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Profile saved" }
        assertEquals("Anna", server.account(code).firstName)
    }

    @Test
    fun aBlankEmailHidesItsField() {
        registered(email = "")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil { activity.findViewById<EditText>(R.id.name).text.toString() == "Ann" }
        // A blank email hides the whole wrapper, not just the text in the field.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emailWrapper).visibility)
    }

    @Test
    fun deleteAccountDeletesOnTheServerThenClearsAndOpensTheSplash() {
        registered()
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        deleteConfirmed(activity)
        waitUntil { activity.isFinishing }
        // The server account is gone and the stored short ID is cleared before the splash opens.
        assertFalse(server.accounts.containsKey(code))
        assertNull(Storage.shortId)
        assertEquals(SplashActivity::class.java.name, activity.startedNext())
    }

    @Test
    fun aFailedDeleteToastsAndKeepsEverything() {
        registered()
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Removing the account after the screen has loaded makes the delete request fail.
        server.accounts.remove(code)
        deleteConfirmed(activity)
        waitUntil { ShadowToast.getTextOfLatestToast() == "The account could not be deleted" }
        // After a failed delete the short ID stays in storage and the screen stays open.
        assertEquals(code, Storage.shortId)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun anUnregisteredUserIsClearedLocally() {
        // The account exists on the server but was never verified, so no token is stored and the
        // name fields are hidden.
        server.account(code)
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nameWrapper).visibility)
        deleteConfirmed(activity)
        waitUntil { activity.isFinishing }
        assertNull(Storage.shortId)
        // The server record remains, because an unregistered user is cleared only on the device.
        assertTrue(server.accounts.containsKey(code))
        assertEquals(SplashActivity::class.java.name, activity.startedNext())
    }
}
