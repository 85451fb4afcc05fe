/*
 * Reply body with an optional validated flag, null when the JSON omits it.
 */
package com.solvedor.quickpik.network.models.receive

data class ValidateResult(
    val validated: Boolean?
)
