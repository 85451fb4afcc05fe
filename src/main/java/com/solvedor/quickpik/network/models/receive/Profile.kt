/*
 * Profile data read by Gson: wallets, coupons, optional first and last name from snake_case keys,
 * and email.
 */
package com.solvedor.quickpik.network.models.receive

import com.google.gson.annotations.SerializedName

data class Profile(
    val wallets: List<Wallet>,
    val coupons: List<Coupon>,
    @SerializedName("first_name")
    val firstName: String?,
    @SerializedName("last_name")
    val lastName: String?,
    val email: String
)
