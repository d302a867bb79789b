/*
 * Declares the Retrofit requests for phone login: a challenge request, an SMS code request, and
 * the exchange of phone and code for an AuthToken. Paths that start with a slash resolve against
 * the base URL's host and drop any path the base URL has. Nothing is sent until the caller
 * executes or enqueues the returned Call.
 */
package com.dalbenex.eltatec.data.remote.service

import com.dalbenex.eltatec.data.model.ApiResponse
import com.dalbenex.eltatec.data.model.AuthToken
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthService {
    /**
     * The phone and code go in a form-encoded body, while the other two methods send the phone as
     * a query parameter.
     */
    @FormUrlEncoded
    @POST("/user-service/v1/login/token")
    fun getMobileToken(
        @Field("phone") phone: String,
        @Field("smsCode") smsCode: String,
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Platform") platform: String,
        @Header("X-App-Version") appVersion: String
    ): Call<ApiResponse<AuthToken>>

    /**
     * When captchaToken is null, Retrofit leaves the X-Captcha-Token header out of the request.
     */
    @POST("/user-service/v1/login/sms-challenge")
    fun getSmsChallenge(
        @Query("phone") phone: String,
        @Header("X-Captcha-Token") captchaToken: String?,
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Platform") platform: String
    ): Call<ApiResponse<String>>

    @POST("/user-service/v1/login/sms-code")
    fun sendSmsCode(
        @Query("phone") phone: String,
        @Header("X-Sms-Challenge") smsChallenge: String,
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Platform") platform: String,
        @Header("X-Captcha-Token") captchaToken: String?
    ): Call<ApiResponse<Boolean>>
}
