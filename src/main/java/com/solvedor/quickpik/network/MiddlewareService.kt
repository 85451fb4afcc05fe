/*
 * Declares the middleware REST calls for Retrofit, which turns each method into an HTTP request
 * and a Gson-parsed Rx stream. Most replies arrive wrapped in Response, while transactionHistory
 * returns its body type directly. The companion errorType maps a server error message onto the
 * ErrorType cases.
 */
package com.solvedor.quickpik.network

import com.solvedor.quickpik.network.models.receive.CollectCashResult
import com.solvedor.quickpik.network.models.receive.DiscountCreditInfo
import com.solvedor.quickpik.network.models.receive.GenerateResult
import com.solvedor.quickpik.network.models.receive.Profile
import com.solvedor.quickpik.network.models.receive.PurchaseHistoryResponse
import com.solvedor.quickpik.network.models.receive.RegistrationStatus
import com.solvedor.quickpik.network.models.receive.Status
import com.solvedor.quickpik.network.models.receive.ValidateResult
import com.solvedor.quickpik.network.models.receive.VerificationResult
import com.solvedor.quickpik.network.models.send.CodeBody
import com.solvedor.quickpik.network.models.send.GenerateBody
import com.solvedor.quickpik.network.models.send.ProfileRequestBody
import com.solvedor.quickpik.network.models.send.RegistrationBody
import com.solvedor.quickpik.network.models.send.UpdateProfileBody
import com.solvedor.quickpik.network.models.send.ValidateBody

import io.reactivex.Observable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MiddlewareService {

    /**
     * The device ID fills the path, so device d1 posts to rest/d1/device under the base URL.
     */
    @POST("rest/{device}/device") fun canRequestDiscountOrCredit(
        @Path("device") deviceId: String,
        @Body validateBody: ValidateBody): Observable<Response<DiscountCreditInfo>>

    @POST("rest/validate") fun validateCode(
        @Body validateBody: ValidateBody): Observable<Response<ValidateResult>>

    @POST("rest") fun generateCode(
        @Body generateBody: GenerateBody): Observable<Response<GenerateResult>>

    @POST("rest/{device}/session-dismiss") fun cancelTreatSession(
        @Path("device") deviceId: String,
        @Body body: CodeBody): Single<Response<Status>>

    /**
     * A leading slash makes Retrofit resolve the path from the host root, not from any path in the
     * base URL, unlike the relative rest/... entries.
     */
    @POST("/rest/money-transfer") fun transactionHistory(
        @Body body: CodeBody): Single<PurchaseHistoryResponse>

    @POST("/rest/collect-cash") fun collectCash(
        @Body body: CodeBody): Single<Response<CollectCashResult>>

    /**
     * The hash travels as a query parameter, e.g. /rest/authorize?hash=h1, with the code in the
     * body.
     */
    @POST("/rest/authorize") fun authorize(
        @Query("hash") hash: String,
        @Body verificationBody: CodeBody): Single<Response<VerificationResult>>

    /**
     * Same POST rest/profile as getProfile and updateProfile; the three differ only in their
     * header or body type.
     */
    @POST("rest/profile") fun getAuthorisedProfile(
        @Header("Authorization") token: String): Single<Response<Profile>>

    @POST("/rest/register") fun register(
        @Body body: RegistrationBody): Single<Response<RegistrationStatus>>

    @POST("/rest/login") fun login(
        @Body body: RegistrationBody): Single<Response<RegistrationStatus>>

    @POST("rest/profile") fun getProfile(
        @Body body: ProfileRequestBody): Single<Response<Profile>>

    @POST("rest/profile") fun updateProfile(
        @Body body: UpdateProfileBody): Single<Response<Profile>>

    /**
     * A DELETE sends no body, so the code goes in the query string.
     */
    @DELETE("rest/profile") fun deleteProfile(
        @Query("code") code: String
    ): Single<Response<Status>>

    enum class ErrorType {
        GENERIC,
        NOT_ELIGIBLE,
        INSUFFICIENT_FUNDS,
        USER_BLOCKED
    }

    companion object {
        /**
         * Matching is exact and case-sensitive. Two different messages both give NOT_ELIGIBLE, and
         * any other text, including a reworded one, gives GENERIC. Callers holding a nullable
         * message must supply a string first.
         */
        fun errorType(error: String): ErrorType {
            return when(error) {
                "Device not approved for client!" -> ErrorType.NOT_ELIGIBLE
                "You don't have sufficient funds to make a purchase." -> ErrorType.INSUFFICIENT_FUNDS
                "User not validated!" -> ErrorType.NOT_ELIGIBLE
                "user blocked" -> ErrorType.USER_BLOCKED
                else -> ErrorType.GENERIC
            }
        }
    }
}
