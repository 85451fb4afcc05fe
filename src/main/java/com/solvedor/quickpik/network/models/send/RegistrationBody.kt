/*
 * Request body that pairs a code with an email address.
 */
package com.solvedor.quickpik.network.models.send

data class RegistrationBody(
    val code: String,
    val email: String
)
