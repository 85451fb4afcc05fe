@file:JvmName("BalanceKt")

package com.solvedor.quickpik.ui.scanner

import com.solvedor.quickpik.network.models.receive.BalanceInfo
import com.solvedor.quickpik.network.models.receive.CreditInfo
import com.solvedor.quickpik.network.models.receive.DiscountInfo

/**
 * Throws IllegalArgumentException when both are null, so the result always has something to
 * display.
 */
fun BalanceInfo.toBalance(): Balance {
    if ((credit == null) && (discount == null)) {
        throw IllegalArgumentException("No credit nor discount")
    }

    return Balance(credit, discount, currency)
}

/**
 * credit_amount must be non-null; no currency is kept, so the credit prints as a bare number.
 */
fun CreditInfo.toBalance(): Balance = Balance(credit_amount!!, null, null)

fun DiscountInfo.toBalance(): Balance = Balance(null, amount!!, currency)
