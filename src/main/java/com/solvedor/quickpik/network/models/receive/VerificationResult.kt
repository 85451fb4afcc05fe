/*
 * Reply body with an optional token; TestServer.verify keeps this token in Storage.
 */
package com.solvedor.quickpik.network.models.receive

data class VerificationResult(
    val token: String?
)
