/*
 * Holds a balance as an optional discount, credit and currency, each of which may be null.
 */
package com.solvedor.quickpik.network.models.receive

data class BalanceInfo(
    val discount: Float?,
    val credit: Float?,
    val currency: String?
)
