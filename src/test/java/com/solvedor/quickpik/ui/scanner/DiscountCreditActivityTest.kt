/*
 * Starts DiscountCreditActivity for three balances and reads its texts: a discount at the
 * full-discount level, a partial discount and a credit. Each screen is built from the Intent
 * recorded by DiscountCreditActivity.show, so the balance reaches the screen exactly as that
 * Intent carries it.
 */
package com.solvedor.quickpik.ui.scanner

import android.view.View
import android.widget.TextView
import com.solvedor.quickpik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscountCreditActivityTest {

    private fun show(balance: Balance): DiscountCreditActivity {
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        DiscountCreditActivity.show(caller, balance)
        val intent = shadowOf(caller).nextStartedActivity
        return Robolectric.buildActivity(DiscountCreditActivity::class.java, intent).setup().get()
    }

    private fun DiscountCreditActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun resultScreenShowsFullPartialOrCredit() {
        val full = show(Balance(null, 50000f, "EUR"))
        assertEquals("Free treat!", full.text(R.id.statusTitle))
        assertEquals("Pick your treat from the machine", full.text(R.id.statusText))
        // The expected title is built with formatAmount itself, so this line checks the wording
        // around the amount rather than the amount's format.
        assertEquals("${Balance.formatAmount(2.5f, "EUR")} discount", show(Balance(null, 2.5f, "EUR")).text(R.id.statusTitle))
        val credit = show(Balance(1.5f, null, null))
        assertEquals("Credit sent", credit.text(R.id.statusTitle))
        assertEquals("Your credit is on the machine", credit.text(R.id.statusText))
        credit.findViewById<View>(R.id.dismiss).performClick()
        assertTrue(credit.isFinishing)
    }
}
