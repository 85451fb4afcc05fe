/*
 * Holds an optional credit amount, an optional discount and a currency code, formats them for
 * display and carries them between screens as a Parcelable. Extension functions build it from the
 * three network info models. The formatted getters assume their field is set, so callers check
 * hasCredit or hasDiscount first.
 */
package com.solvedor.quickpik.ui.scanner

import android.os.Parcel
import android.os.Parcelable

import com.solvedor.quickpik.network.models.receive.BalanceInfo
import com.solvedor.quickpik.network.models.receive.CreditInfo
import com.solvedor.quickpik.network.models.receive.DiscountInfo

data class Balance(val credit: Float?, val discount: Float?, val currency: String?) : Parcelable {

    fun hasCredit() = credit != null
    fun hasDiscount() = discount != null
    // A discount of 50000 or more stands for a full (100%) discount
    fun hasFullDiscount() = hasDiscount() && discount!! >= 50000

    /**
     * Throws on a null credit. Example: credit 12.5 with currency USD gives "$ 12.50" in a locale
     * that uses a dot.
     */
    val formattedCredit: String
        get() = formatAmount(credit!!, currency)

    /**
     * Throws on a null discount; at or above the full threshold it shows "100%", so 60000 gives
     * "100%", while 7.5 with EUR gives "€ 7.50".
     */
    val formattedDiscount: String
        get() = if (discount!! >= 50000) "100%" else formatAmount(discount, currency)

    /**
     * Each nullable float is written as a 0/1 flag, followed by the value only when present;
     * createFromParcel must read in this exact order: flag, credit, flag, discount, currency.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (credit != null) {
            parcel.writeInt(1)
            parcel.writeFloat(credit)
        } else
            parcel.writeInt(0)
        if (discount != null) {
            parcel.writeInt(1)
            parcel.writeFloat(discount)
        } else
            parcel.writeInt(0)
        parcel.writeString(currency)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Balance> {
            override fun createFromParcel(parcel: Parcel): Balance {
                return Balance(
                    if (parcel.readInt() != 0) parcel.readFloat() else null,
                    if (parcel.readInt() != 0) parcel.readFloat() else null,
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Balance?> {
                return arrayOfNulls(size)
            }
        }
        fun formatAmount(amount: Float, currency: String?): String {
            return if (currency == null) {
                String.format("%.2f", amount)
            } else {
                val currencySign = getCurrencySign(currency)
                String.format("%s %.2f", currencySign, amount)
            }
        }

        /**
         * Only USD and EUR map to a symbol; any other code, such as "GBP", comes back unchanged
         * and is printed before the amount.
         */
        fun getCurrencySign(currency: String) = when (currency) {
            "USD" -> "$"
            "EUR" -> "€"
            else -> currency
        }
    }
}

/**
 * Info with neither credit nor discount is rejected with IllegalArgumentException, so every
 * Balance built here has at least one of the two set.
 */
fun BalanceInfo.toBalance(): Balance {
    if ((credit == null) && (discount == null)) {
        throw IllegalArgumentException("No credit nor discount")
    }

    return Balance(credit, discount, currency)
}

/**
 * This is a credit-only balance without a currency, so formattedCredit prints a bare number; a
 * null credit_amount throws.
 */
fun CreditInfo.toBalance(): Balance = Balance(credit_amount!!, null, null)

fun DiscountInfo.toBalance(): Balance = Balance(null, amount!!, currency)
