/*
 * Pins rules that the scanner relies on and that run without a screen. They cover decoding a
 * scanned text into a machine id, mapping server error texts to ErrorType, and the state checks on
 * Coupon. Each assertion fixes one input and the result expected for it.
 */
package com.solvedor.quickpik.ui.scanner

import com.solvedor.quickpik.network.MiddlewareService
import com.solvedor.quickpik.network.MiddlewareService.ErrorType
import com.solvedor.quickpik.network.models.receive.Coupon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerRulesTest {

    @Test
    fun decodeTakesBase64TextOrTheLastSegmentOfAUrl() {
        // A bare text is decoded as Base64, while a URL has only its last path segment decoded.
        assertEquals("M1", BarcodeScanner.decode("TTE="))
        assertEquals("hi", BarcodeScanner.decode("https://company.example/machine/aGk="))
    }

    @Test(expected = IllegalArgumentException::class)
    fun decodeRefusesInvalidBase64() {
        // A single character is not valid Base64, so decode must throw IllegalArgumentException
        // instead of returning text.
        BarcodeScanner.decode("a")
    }

    @Test
    fun errorTypeMapsTheServerTexts() {
        // The mapping is case-sensitive: "user blocked" maps to USER_BLOCKED, while "User blocked"
        // falls through to GENERIC.
        assertEquals(ErrorType.NOT_ELIGIBLE, MiddlewareService.errorType("Device not approved for client!"))
        assertEquals(ErrorType.NOT_ELIGIBLE, MiddlewareService.errorType("User not validated!"))
        assertEquals(ErrorType.INSUFFICIENT_FUNDS, MiddlewareService.errorType("You don't have sufficient funds to make a purchase."))
        assertEquals(ErrorType.USER_BLOCKED, MiddlewareService.errorType("user blocked"))
        assertEquals(ErrorType.GENERIC, MiddlewareService.errorType("User blocked"))
    }

    @Test
    fun couponRules() {
        // Expiry times are in seconds; this one is a minute before now.
        val past = System.currentTimeMillis() / 1000 - 60
        // Only an unused percentage coupon at exactly 100 counts as full. A used coupon reports no
        // percentage, and a free coupon reports none even with a discount set. Free treats need an
        // amount and no past expiry.
        assertTrue(Coupon("percentage", null, 100, null, "unused").isFullDiscount())
        assertFalse(Coupon("percentage", null, 100, null, "used").isFullDiscount())
        assertFalse(Coupon("percentage", null, 99, null, "unused").isFullDiscount())
        assertEquals(20, Coupon("percentage", null, 20, null, "unused").discountPercentage)
        assertNull(Coupon("percentage", null, 20, null, "used").discountPercentage)
        assertNull(Coupon("free", 2f, 20, null, "unused").discountPercentage)
        assertTrue(Coupon("free", 2f, null, null, "unused").haveFreeTreats())
        assertFalse(Coupon("free", null, null, null, "unused").haveFreeTreats())
        assertFalse(Coupon("free", 2f, null, past, "unused").haveFreeTreats())
        assertTrue(Coupon("free", 2f, null, past, "unused").isExpired())
        assertFalse(Coupon("free", 2f, null, null, "unused").isExpired())
    }
}
