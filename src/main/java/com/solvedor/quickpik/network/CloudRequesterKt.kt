package com.solvedor.quickpik.network

import com.solvedor.quickpik.Storage

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

private val middlewareService: MiddlewareService by lazy {
    initRetrofit(Storage.apiUrl).create(MiddlewareService::class.java)
}

internal fun initRetrofit(baseUrl: String): Retrofit
{
    val logging = HttpLoggingInterceptor()
    logging.level = HttpLoggingInterceptor.Level.NONE
    val okBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
    okBuilder.addInterceptor(logging)
    okBuilder.connectTimeout(30, TimeUnit.SECONDS)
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
