/*
 * Holds one coupon and works out its state from fixed strings: status "unused", type "percentage"
 * or "free", and expires_at compared with the current time. The derived checks build on each
 * other, so `discountPercentage` and `isFullDiscount` both depend on `isUnused` and
 * `isPercentage`.
 */
package com.solvedor.quickpik.network.models.receive

data class Coupon(
    val type: String,
    val amount: Float?,
    val discount: Int?,
    val expires_at: Long?,
    val status: String
) {
    fun isUnused(): Boolean {
        return status == "unused"
    }

    fun isPercentage(): Boolean {
        return type == "percentage"
    }

    fun isFree(): Boolean {
        return type == "free"
    }

    // expires_at is in seconds since the epoch
    fun isExpired(): Boolean {
        return expires_at != null && expires_at < System.currentTimeMillis() / 1000
    }

    /**
     * Returns null unless the coupon is unused and of percentage type, so a discount set on any
     * other coupon is hidden.
     */
    val discountPercentage: Int?
        get() = if (isUnused() && isPercentage()) discount else null

    fun haveFreeTreats(): Boolean {
        // A missing amount counts as 0, so a free, unexpired coupon with no amount returns false.
        return isFree() && (this.amount ?: 0.0f) > 0 && !isExpired()
    }

    fun isFullDiscount(): Boolean {
        return isUnused() && isPercentage() && discount == 100
    }
}
