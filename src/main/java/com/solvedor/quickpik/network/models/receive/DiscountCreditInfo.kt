/*
 * Holds optional allowed, discount, credit, error, currency and cash_collect values, and every one
 * of them may be null.
 */
package com.solvedor.quickpik.network.models.receive

data class DiscountCreditInfo(
    val allowed: Boolean?,
    val discount: Float?,
    val credit: Float?,
    val error: String?,
    val currency: String?,
    val cash_collect: Boolean?
)
