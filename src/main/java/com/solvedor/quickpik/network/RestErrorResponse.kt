/*
 * Error body with a single message field, null when the reply omits it.
 */
package com.solvedor.quickpik.network

data class RestErrorResponse(val error: String?)
