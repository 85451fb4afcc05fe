/*
 * Holds one purchase-history entry whose JSON keys map through Gson's SerializedName, and turns
 * its integer amounts into display strings with Balance.formatAmount after dividing them by 100.
 */
package com.solvedor.quickpik.ui.purchasehistory

import com.google.gson.annotations.SerializedName
import com.solvedor.quickpik.network.models.receive.Coupon
import com.solvedor.quickpik.ui.scanner.Balance

data class Transaction(
    val id: Int,
    val product: String?,
    val price: Int,
    val paid: Int,
    @SerializedName("discount_price") val discountPrice: Int,
    @SerializedName("discount_percentage") val discountPercentage: Int,
    val currency: String,
    val status: String,
    @SerializedName("timezone_offset") val timezoneOffset: Int,
    @SerializedName("transaction_type") val transactionType: String?,
    @SerializedName("vend_datetime") val vendDatetime: Long,
    @SerializedName("coupons_used") val couponsUsed: List<Coupon>,
) {
    /**
     * Each amount string divides the stored integer by 100 first, so a price of 250 is formatted
     * as 2.5 in the entry's currency.
     */
    fun priceString(): String {
        return Balance.formatAmount(price / 100.0f, currency)
    }

    fun paidPrefix(): String {
        return if (paid > 0) "-" else ""
    }

    fun discountPrefix(): String {
        return if (discountPrice > 0) "-" else ""
    }

    /**
     * The result always has a space before the amount, even when noPrefix drops the minus sign, so
     * paid 0 gives a space and then the formatted zero.
     */
    fun paidString(noPrefix: Boolean = false): String {
        return "${if (noPrefix) "" else paidPrefix()} ${Balance.formatAmount(paid / 100.0f, currency)}"
    }

    fun discountString(): String {
        return "${discountPrefix()} ${Balance.formatAmount(discountPrice / 100.0f, currency)}"
    }

    fun transactionTypeString(): String {
        // Only CASH and CASHLESS get fixed labels; any other or null type is labelled only when
        // discountPrice is at least 50000, else it is empty.
        return when (transactionType) {
            "CASH" -> "Discount"
            "CASHLESS" -> "Credit"
            else -> if (discountPrice >= 50000f) "Free product" else ""
        }
    }
}
