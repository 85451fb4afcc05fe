package com.solvedor.quickpik.network.models.receive

/**
 * The answer to register and login; the callers read nothing from it.
 */
class RegistrationStatus
