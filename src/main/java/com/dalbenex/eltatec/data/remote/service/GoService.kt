/*
 * Declares Retrofit requests for app version checks, account deletion, media uploads and
 * online-mode location reports. Every path is relative, so Retrofit appends it to the base URL's
 * path, unlike the slash-prefixed paths in the other services. Every call except the version check
 * passes the Authorization value through exactly as given, with no scheme prefix added here. Each
 * method returns a Call that has not yet run.
 */
package com.dalbenex.eltatec.data.remote.service

import com.dalbenex.eltatec.data.model.ApiResponse
import com.dalbenex.eltatec.data.model.websocket.OnlineModeLocationSendPayload
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface GoService {
    @GET("app-version")
    fun checkAppVersion(
        @Query("version") version: String,
        @Query("platform") platform: String
    ): Call<ApiResponse<Int>>

    /**
     * All three account/deletion calls use the same path, and only the HTTP verb tells DELETE, GET
     * and POST apart.
     */
    @DELETE("account/deletion")
    fun cancelDeleteUser(
        @Header("Authorization") authorization: String
    ): Call<ApiResponse<Boolean>>

    @GET("account/deletion")
    fun queryDeleteUserTime(
        @Header("Authorization") authorization: String
    ): Call<ApiResponse<String>>

    @POST("account/deletion")
    fun deleteUser(
        @Header("Authorization") authorization: String
    ): Call<ApiResponse<Boolean>>

    @Multipart
    @POST("upload-chat-file")
    fun uploadChatFile(
        @Header("Authorization") authorization: String,
        @Part files: List<MultipartBody.Part>
    ): Call<ApiResponse<List<String>>>

    @Multipart
    @POST("upload-chat-audio")
    fun uploadChatAudio(
        @Header("Authorization") authorization: String,
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<String>>

    @Multipart
    @POST("upload-content-audio")
    fun uploadContentAudio(
        @Header("Authorization") authorization: String,
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<String>>

    @Multipart
    @POST("upload-avatar-file")
    fun uploadAvatarFile(
        @Header("Authorization") authorization: String,
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<String>>

    @Multipart
    @POST("upload-wiki-audio")
    fun uploadWikiAudio(
        @Header("Authorization") authorization: String,
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<String>>

    /**
     * The configured Retrofit converter writes the payload as the request body.
     */
    @POST("online-mode/location")
    fun sendOnlineModeLocation(
        @Header("Authorization") authorization: String,
        @Body payload: OnlineModeLocationSendPayload
    ): Call<ApiResponse<Map<String, Any>>>
}
