package com.solvedor.quickpik.network

import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.models.receive.Profile
import com.solvedor.quickpik.network.models.send.ProfileRequestBody

import io.reactivex.Single

import timber.log.Timber

object CloudRequester: MiddlewareService by getMiddlewareService() {

    fun getProfile(): Single<Response<Profile>> {
        val mToken = Storage.token
        val mShortId = Storage.shortId
        Timber.d("GetProfile ${mToken != null} $mShortId")
        return if (mToken != null) {
            getAuthorisedProfile("Token $mToken")
        } else {
            mShortId?.let {
                getProfile(ProfileRequestBody(mShortId))
            } ?: Single.error(IllegalArgumentException("Token and Short it is null"))
        }
    }
}
