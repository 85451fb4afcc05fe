/*
 * Request body that carries a single longId string.
 */
package com.solvedor.quickpik.network.models.send

data class GenerateBody(
    val longId: String
)
