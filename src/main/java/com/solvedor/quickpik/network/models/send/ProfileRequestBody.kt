/*
 * Request body whose shortId Gson writes under the JSON key code.
 */
package com.solvedor.quickpik.network.models.send

import com.google.gson.annotations.SerializedName

data class ProfileRequestBody(
    @SerializedName("code")
    val shortId: String
)
