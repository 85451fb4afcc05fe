/*
 * Profile update body: Gson writes shortId as code and the names as first_name and last_name, both
 * nullable.
 */
package com.solvedor.quickpik.network.models.send

import com.google.gson.annotations.SerializedName

data class UpdateProfileBody(
    @SerializedName("code")
    val shortId: String,
    @SerializedName("first_name")
    val firstName: String?,
    @SerializedName("last_name")
    val lastName: String?
)
