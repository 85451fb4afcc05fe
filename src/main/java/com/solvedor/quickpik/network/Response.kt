/*
 * Reply envelope holding an optional numeric status code plus the typed result.
 */
package com.solvedor.quickpik.network

class Response<T>(
    val code: Int?,
    val result: T)
