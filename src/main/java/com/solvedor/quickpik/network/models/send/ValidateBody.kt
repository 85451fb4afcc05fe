/*
 * Request body with a code and an optional cash_collect flag that defaults to null.
 */
package com.solvedor.quickpik.network.models.send

data class ValidateBody(
    val code: String,
    val cash_collect: Boolean? = null
)
