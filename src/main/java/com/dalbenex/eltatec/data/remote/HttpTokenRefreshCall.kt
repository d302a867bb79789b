/*
 * Posts a refresh token as form data to the refresh endpoint with device and platform headers,
 * then parses the JSON envelope with Gson and maps the outcome to a TokenRefreshResult. A Success
 * needs all three of a successful HTTP status, the envelope's success flag and non-null data. Any
 * other response is Rejected, and anything thrown while sending or reading becomes a
 * TemporaryFailure.
 */
package com.dalbenex.eltatec.data.remote

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.BASE_URL
import com.dalbenex.eltatec.data.model.ApiResponse
import com.dalbenex.eltatec.data.model.AuthToken
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp call that exchanges a refresh token for a new token pair.
 *
 * Any failure while sending the request or reading the response is reported as a temporary failure.
 */
internal class HttpTokenRefreshCall : TokenRefreshCall {
    /**
     * Each instance owns its own client, with connect, read and write timeouts of 120 seconds
     * each.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    override fun refresh(refreshToken: String, deviceId: String): TokenRefreshResult {
        val request = Request.Builder()
            .url("${BASE_URL.trimEnd('/')}/user-service/v1/login/refresh-token")
            .header("X-Device-Id", deviceId)
            .header("X-Platform", "android")
            .header("X-App-Version", "")
            .post(FormBody.Builder().add("refreshToken", refreshToken).build())
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val rawBody = response.body?.string().orEmpty()
                // Builds the parameterized ApiResponse<AuthToken> type so that Gson can fill the
                // generic data field despite type erasure.
                val type = TypeToken.getParameterized(
                    ApiResponse::class.java,
                    AuthToken::class.java
                ).type
                // An empty or malformed body gives null here instead of throwing, so it ends up
                // Rejected rather than a temporary failure.
                val envelope = runCatching { gson.fromJson<ApiResponse<AuthToken>>(rawBody, type) }
                    .getOrNull()
                if (response.isSuccessful && envelope?.isSucces == true && envelope.data != null) {
                    TokenRefreshResult.Success(envelope.data)
                } else {
                    // Prefers the envelope's code and falls back to the HTTP status, so a 401 with
                    // an unparseable body gives Rejected(401).
                    TokenRefreshResult.Rejected(envelope?.code ?: response.code)
                }
            }
        } catch (error: Throwable) {
            TokenRefreshResult.TemporaryFailure(
                "${error.javaClass.simpleName}${error.message.orEmpty()}"
            )
        }
    }
}
