/*
 * Pairs a non-null status string with a non-null Wallet value.
 */
package com.solvedor.quickpik.network.models.receive

data class CollectCashResult(
    val status: String,
    val wallet: Wallet
)
