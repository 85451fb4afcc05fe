/*
 * Pins the plain rules of Balance and the received balance models, with no screen involved. It
 * checks how amounts print for each currency, where a discount counts as full, that each model
 * survives a write and read through a Parcel, and how BalanceInfo, CreditInfo and DiscountInfo
 * turn into a Balance. The default locale is fixed to US before each test because the expected
 * strings use a dot as the decimal separator.
 */
package com.solvedor.quickpik.ui.scanner

import android.os.Parcel
import android.os.Parcelable
import com.solvedor.quickpik.network.models.receive.BalanceInfo
import com.solvedor.quickpik.network.models.receive.CreditInfo
import com.solvedor.quickpik.network.models.receive.DiscountInfo
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BalanceRulesTest {

    @Before
    fun setUp() {
        Locale.setDefault(Locale.US)
    }

    /**
     * Writes the value and rewinds the parcel to position 0 so the creator reads from the start.
     * The parcel is recycled only after the copy is built, and the caller compares that copy with
     * the original.
     */
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun balanceFormatting() {
        assertEquals("$ 3.50", Balance.formatAmount(3.5f, "USD"))
        assertEquals("€ 3.50", Balance.formatAmount(3.5f, "EUR"))
        assertEquals("GBP 3.50", Balance.formatAmount(3.5f, "GBP"))
        assertEquals("3.50", Balance.formatAmount(3.5f, null))
        // At a discount of 50000 the text is a percentage rather than an amount. The
        // hasFullDiscount cases put the full-discount boundary between 49999 and 50000, and a
        // credit of 1 with no discount is not full.
        assertEquals("100%", Balance(null, 50000f, "EUR").formattedDiscount)
        assertEquals("€ 2.00", Balance(null, 2f, "EUR").formattedDiscount)
        assertEquals("$ 1.25", Balance(1.25f, null, "USD").formattedCredit)
        assertTrue(Balance(null, 50000f, null).hasFullDiscount())
        assertFalse(Balance(null, 49999f, null).hasFullDiscount())
        assertFalse(Balance(1f, null, null).hasFullDiscount())
    }

    @Test
    fun parcelsRoundTrip() {
        listOf(Balance(1.5f, null, "EUR"), Balance(null, 2f, null)).forEach {
            assertEquals(it, roundTrip(it, Balance.CREATOR))
        }
        listOf(CreditInfo(true, "c1", 2.5f, null), CreditInfo(false, null, null, "error")).forEach {
            assertEquals(it, roundTrip(it, CreditInfo.CREATOR))
        }
        listOf(DiscountInfo("M1", true, 1f, "USD", null), DiscountInfo("M2", false, null, null, "error")).forEach {
            assertEquals(it, roundTrip(it, DiscountInfo.CREATOR))
        }
    }

    @Test
    fun toBalanceConversions() {
        // BalanceInfo takes the discount first and the credit second, while Balance takes the
        // credit first. So BalanceInfo(2, 1, EUR) becomes Balance(credit 1, discount 2, EUR), and
        // a missing credit stays null.
        assertEquals(Balance(1f, 2f, "EUR"), BalanceInfo(2f, 1f, "EUR").toBalance())
        assertEquals(Balance(null, 2f, null), BalanceInfo(2f, null, null).toBalance())
        // CreditInfo carries no currency, so its Balance has none. DiscountInfo's amount and
        // currency become the discount side.
        assertEquals(Balance(2.5f, null, null), CreditInfo(true, "c1", 2.5f, null).toBalance())
        assertEquals(Balance(null, 3f, "USD"), DiscountInfo("M1", true, 3f, "USD", null).toBalance())
    }

    @Test(expected = IllegalArgumentException::class)
    fun balanceInfoWithNeitherCreditNorDiscountIsRefused() {
        BalanceInfo(null, null, "EUR").toBalance()
    }
}
