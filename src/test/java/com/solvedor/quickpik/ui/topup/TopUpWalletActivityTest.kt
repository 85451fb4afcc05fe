/*
 * Robolectric tests of the cash top-up screen and the credit-loaded screen it leads to, run
 * against a server that TestServer.withUser sets up for code CODE01. The top-up activity always
 * starts with deviceId M1. In the success test, clicking addToWallet finishes it and starts
 * CreditLoadedActivity with the new balance as a float; that screen is then built from the same
 * intent. In the failure test, the top-up screen stays open with a toast.
 */
package com.solvedor.quickpik.ui.topup

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.settle
import com.solvedor.quickpik.startedNext
import com.solvedor.quickpik.ui.scanner.Balance
import com.solvedor.quickpik.ui.signup.SignUpActivity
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TopUpWalletActivityTest {
    private lateinit var server: MiddlewareServer
    private val code = "CODE01"

    @Before
    fun setUp() {
        // Every test talks to the server as the user CODE01.
        server = TestServer.withUser(code)
    }

    /**
     * The deviceId extra names the machine the cash was put into, and matches the cashMachine and
     * cashInMachine entries seeded below.
     */
    private fun topUp() = Robolectric.buildActivity(
        TopUpWalletActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), TopUpWalletActivity::class.java).putExtra("deviceId", "M1")
    ).setup().get()

    @Test
    fun addToWalletCollectsTheCashAndShowsTheNewAmount() {
        // The account holds 150 hundredths and has a pending cash collect at M1, where 500
        // hundredths wait. Collecting them gives 650, which reaches the next screen as 6.5.
        server.account(code).apply { amount = 150; cashMachine = "M1" }
        server.cashInMachine["M1"] = 500
        val activity = topUp()
        activity.findViewById<View>(R.id.addToWallet).performClick()
        waitUntil { activity.isFinishing }
        val loaded = shadowOf(activity).nextStartedActivity
        assertEquals(CreditLoadedActivity::class.java.name, loaded.component!!.className)
        assertEquals(6.5f, loaded.getFloatExtra("amount", 0f))
        assertEquals(650, server.account(code).amount)

        // CreditLoadedActivity is built from the intent the top-up started, so it shows exactly
        // the amount that was passed on, formatted by Balance.formatAmount.
        val screen = Robolectric.buildActivity(CreditLoadedActivity::class.java, loaded).setup().get()
        assertEquals(Balance.formatAmount(6.5f, "EUR"), screen.findViewById<TextView>(R.id.amount).text.toString())
        // Here the register button exists. It starts SignUpActivity and finishes the screen.
        screen.findViewById<View>(R.id.register).performClick()
        assertEquals(SignUpActivity::class.java.name, screen.startedNext())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun registeredUsersGetNoRegisterButtonAndDoneCloses() {
        // With a PIN stored, the register button is absent from the layout (findViewById gives
        // null), and done only finishes the screen.
        Storage.pin = "1234"
        val intent = Intent(RuntimeEnvironment.getApplication(), CreditLoadedActivity::class.java)
            .putExtra("amount", 2f).putExtra("currency", "EUR")
        val screen = Robolectric.buildActivity(CreditLoadedActivity::class.java, intent).setup().get()
        assertNull(screen.findViewById<View>(R.id.register))
        screen.findViewById<View>(R.id.done).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aFailedTopUpToastsAndKeepsTheScreenAndCancelCloses() {
        // Unlike the success test, no cash collect and no cash are seeded here before addToWallet
        // is clicked.
        val activity = topUp()
        activity.findViewById<View>(R.id.addToWallet).performClick()
        // The assertions run only after a toast has appeared and settle has been called. They
        // check the exact message, that the screen is still open, and that progress is hidden
        // again.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        settle()
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
        // cancel finishes the activity.
        activity.findViewById<View>(R.id.cancel).performClick()
        assertTrue(activity.isFinishing)
    }
}
