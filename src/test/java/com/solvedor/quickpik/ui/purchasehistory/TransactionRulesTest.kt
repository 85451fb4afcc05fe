/*
 * Checks Transaction's text rules and Purchase's rules and diff callback, with no server involved.
 * setUp fixes the US locale and UTC so that currency and date output match the literals.
 */
package com.solvedor.quickpik.ui.purchasehistory

import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionRulesTest {

    @Before
    fun setUp() {
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    /**
     * The defaults give price 150, paid 100 and discount 50 in hundredths of EUR, type CASH,
     * product Cola and vend 1.
     */
    private fun transaction(paid: Int = 100, discountPrice: Int = 50, type: String? = "CASH", product: String? = "Cola", vend: Long = 1) =
        Transaction(1, product, 150, paid, discountPrice, 33, "EUR", "success", 0, type, vend, emptyList())

    @Test
    fun transactionStrings() {
        assertEquals("€ 1.50", transaction().priceString())
        // paidString puts "- " before the amount by default and a space when passed true; a zero
        // paid amount or a zero discount also gets the space.
        assertEquals("- € 1.00", transaction().paidString())
        assertEquals(" € 1.00", transaction().paidString(true))
        assertEquals(" € 0.00", transaction(paid = 0).paidString())
        assertEquals("- € 0.50", transaction().discountString())
        assertEquals(" € 0.00", transaction(discountPrice = 0).discountString())
        // CASH reads as Discount and CASHLESS as Credit; a null type with a discount of 50000
        // reads as Free product; any other type gives empty text.
        assertEquals("Discount", transaction(type = "CASH").transactionTypeString())
        assertEquals("Credit", transaction(type = "CASHLESS").transactionTypeString())
        assertEquals("Free product", transaction(type = null, discountPrice = 50000).transactionTypeString())
        assertEquals("", transaction(type = "OTHER").transactionTypeString())
    }

    @Test
    fun purchaseRules() {
        // A positive amount with no transaction and the cash collected state counts as a top up. A
        // timestamp of 86400 seconds is one day, shown as 02/01/1970 00:00 in UTC.
        val topUp = Purchase(500, "EUR", "cash collected", null, 86400)
        assertTrue(topUp.isCashCollect)
        assertFalse(Purchase(-100, "EUR", "purchase failed", transaction(), 0).isCashCollect)
        assertEquals("02/01/1970 00:00", topUp.saleTimeString())

        val cola = Purchase(-100, "EUR", "purchase", transaction(), 0)
        // The same item with a new timestamp still matches as an item but not as content; a
        // different vend or product makes it a different item.
        assertTrue(Purchase.DIFF_CALLBACK.areItemsTheSame(cola, cola.copy(timestamp = 5)))
        assertFalse(Purchase.DIFF_CALLBACK.areContentsTheSame(cola, cola.copy(timestamp = 5)))
        assertFalse(Purchase.DIFF_CALLBACK.areItemsTheSame(cola, cola.copy(transaction = transaction(vend = 2))))
        assertFalse(Purchase.DIFF_CALLBACK.areItemsTheSame(cola, cola.copy(transaction = transaction(product = "Tea"))))
    }
}
