/*
 * Wraps a single non-null code string and has no other fields.
 */
package com.solvedor.quickpik.network.models.receive

data class GenerateResult(
    val code: String
)
