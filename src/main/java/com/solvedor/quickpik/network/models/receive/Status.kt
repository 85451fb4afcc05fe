/*
 * Reply body with one status string, null when the JSON lacks it.
 */
package com.solvedor.quickpik.network.models.receive

data class Status(
    val status: String?
)
