/*
 * Checks the wallet screen against a user set up by TestServer.withUser: the amount shown, the
 * history button, and how each kind of failure closes the screen. Answers arrive off the main
 * thread, so each check runs the looper with waitUntil or settle first.
 */
package com.solvedor.quickpik.ui.balance

import android.view.View
import android.widget.TextView
import com.solvedor.quickpik.R
import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.TestServer
import com.solvedor.quickpik.server.MiddlewareServer
import com.solvedor.quickpik.settle
import com.solvedor.quickpik.startedNext
import com.solvedor.quickpik.ui.purchasehistory.PurchaseHistoryActivity
import com.solvedor.quickpik.ui.scanner.Balance
import com.solvedor.quickpik.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BalanceInfoActivityTest {
    private lateinit var server: MiddlewareServer
    private val code = "CODE01"

    @Before
    fun setUp() {
        server = TestServer.withUser(code)
    }

    private fun wallet() = Robolectric.buildActivity(BalanceInfoActivity::class.java).setup().get()
    /**
     * Reads the amount as plain text so it can be compared with what Balance.formatAmount
     * produces.
     */
    private fun BalanceInfoActivity.amount() = findViewById<TextView>(R.id.amount).text.toString()

    @Test
    fun walletShowsTheFirstWalletAndOpensHistory() {
        // Wallet amounts are in hundredths, so 1250 must show as formatAmount(12.5f, "USD").
        server.account(code).apply { amount = 1250; currency = "USD" }
        val activity = wallet()
        waitUntil { activity.amount() == Balance.formatAmount(12.5f, "USD") }
        activity.findViewById<View>(R.id.history).performClick()
        assertEquals(PurchaseHistoryActivity::class.java.name, activity.startedNext())
    }

    @Test
    fun aNewUserKeepsZeroAndUnauthorizedCloses() {
        val activity = wallet()
        settle()
        // Before verification the amount stays at 0.00 and the screen stays open.
        assertEquals("0.00", activity.amount())
        assertFalse(activity.isFinishing)
        // A token the server rejects gives an unauthorized answer, and the screen must close.
        Storage.token = "expired"
        val unauthorized = wallet()
        waitUntil { unauthorized.isFinishing }
    }

    @Test
    fun noWalletShowsZeroEuroAndOtherErrorsToastAndClose() {
        // A coupon without a wallet must show a zero amount in EUR.
        server.giveCoupon(code, "free", amount = 1f)
        val activity = wallet()
        waitUntil { activity.amount() == Balance.formatAmount(0f, "EUR") }
        TestServer.verify(code, "ann@mail.example")
        // With the account removed after verification, the next load fails with the generic toast
        // and closes.
        server.accounts.remove(code)
        val deleted = wallet()
        waitUntil { deleted.isFinishing }
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast())
        // a gateway's page, and no answer at all
        listOf(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)).forEach {
            // Each response is set as the server's outage, and a screen built after that must
            // close.
            server.outage = it
            val failed = wallet()
            waitUntil { failed.isFinishing }
        }
        // One toast for each failure: the missing account, the 502 page and the dropped
        // connection.
        assertEquals(3, ShadowToast.shownToastCount())
    }
}
