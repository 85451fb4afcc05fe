/*
 * Request body that carries a single code string.
 */
package com.solvedor.quickpik.network.models.send

data class CodeBody(
    val code: String
)
