/*
 * Declares one authorized Retrofit POST that sends a Cryptolalia body and returns an ApiResponse
 * wrapping a Boolean, and its slash-prefixed path ignores any base URL path.
 */
package com.dalbenex.eltatec.data.remote.service

import com.dalbenex.eltatec.data.model.ApiResponse
import com.dalbenex.eltatec.data.model.Cryptolalia
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SquareService {
    @POST("/square-service/v1/user-interest/cryptolalia")
    fun execCryptolalia(
        @Header("Authorization") authorization: String,
        @Body cryptolalia: Cryptolalia
    ): Call<ApiResponse<Boolean>>
}
