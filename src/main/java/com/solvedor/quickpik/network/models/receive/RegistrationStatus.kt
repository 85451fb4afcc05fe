package com.solvedor.quickpik.network.models.receive

data class RegistrationStatus(
    val status: String?
)
