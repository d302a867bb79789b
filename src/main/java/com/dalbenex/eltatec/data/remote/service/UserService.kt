/*
 * Declares Retrofit GETs for the runtime config, an RTC token for a channel and a user's contact
 * record. The config call sends the device, platform and app version in headers and takes no
 * Authorization, while the other two calls require it.
 */
package com.dalbenex.eltatec.data.remote.service

import com.dalbenex.eltatec.data.model.ApiResponse
import com.dalbenex.eltatec.data.model.MobileRuntimeConfig
import com.dalbenex.eltatec.data.model.User
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface UserService {
    @GET("/user-service/v1/runtime-config")
    fun getRuntimeConfig(
        @Header("X-Device-Id") deviceId: String,
        @Header("X-Platform") platform: String,
        @Header("X-App-Version") appVersion: String
    ): Call<ApiResponse<MobileRuntimeConfig>>

    /**
     * Retrofit URL-encodes channelName into the path segment.
     */
    @GET("/user-service/v1/agora/rtc-token-builder/{channelName}")
    fun rtcTokenBuilder(
        @Header("Authorization") authorization: String,
        @Path("channelName") channelName: String
    ): Call<ApiResponse<String>>

    @GET("/user-service/v1/user/contact/{userCode}")
    fun getUser(
        @Header("Authorization") authorization: String,
        @Path("userCode") userCode: String
    ): Call<ApiResponse<User>>
}
