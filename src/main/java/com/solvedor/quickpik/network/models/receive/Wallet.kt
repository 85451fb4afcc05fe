package com.solvedor.quickpik.network.models.receive

/**
 * amount is in hundredths of the currency unit.
 */
data class Wallet(
    val amount: Int,
    val currency: String
)
