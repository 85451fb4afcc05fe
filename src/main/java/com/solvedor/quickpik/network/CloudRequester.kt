/*
 * Builds one Retrofit MiddlewareService lazily from Storage.apiUrl and exposes it through
 * CloudRequester by delegation, adding a profile lookup that picks its credential. The base URL is
 * read once, on first use, so a later apiUrl change has no effect on this service for the life of
 * the process. Storage.init must have run before CloudRequester is first touched, since creating
 * the object builds the service.
 */
package com.solvedor.quickpik.network

import com.solvedor.quickpik.Storage
import com.solvedor.quickpik.network.models.receive.Profile
import com.solvedor.quickpik.network.models.send.ProfileRequestBody

import io.reactivex.Single

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

object CloudRequester: MiddlewareService by getMiddlewareService() {

    fun getProfile(): Single<Response<Profile>> {
        val mToken = Storage.token
        val mShortId = Storage.shortId
        Timber.d("GetProfile ${mToken != null} $mShortId")
        // A token wins: with token abc the header is "Token abc". The short ID body is used only
        // when no token exists, and with neither the Single fails rather than throwing.
        return if (mToken != null) {
            getAuthorisedProfile("Token $mToken")
        } else {
            mShortId?.let {
                getProfile(ProfileRequestBody(mShortId))
            } ?: Single.error(IllegalArgumentException("Token and Short it is null"))
        }
    }
}

private val middlewareService: MiddlewareService by lazy {
    initRetrofit(Storage.apiUrl).create(MiddlewareService::class.java)
}

internal fun initRetrofit(baseUrl: String): Retrofit
{
    val logging = HttpLoggingInterceptor()
    // Level NONE means this interceptor logs nothing.
    logging.level = HttpLoggingInterceptor.Level.NONE
    val okBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
    okBuilder.addInterceptor(logging)
    okBuilder.connectTimeout(30, TimeUnit.SECONDS)
    // Every request gets a JSON Content-Type header.
    okBuilder.addInterceptor(object: Interceptor{
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original = chain.request()
            val requestBuilder = original.newBuilder()
            requestBuilder.addHeader("Content-Type", "application/json")
            val request = requestBuilder.build()
            return chain.proceed(request)
        }
    })

    return Retrofit.Builder().baseUrl(baseUrl)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .client(okBuilder.build())
        .build()
}

@JvmName("middlewareService")
internal fun getMiddlewareService() = middlewareService
