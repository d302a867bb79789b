/*
 * Resumes a coroutine awaiting an ApiResponse<String> call, once and only while it is active, with
 * the reply body, the error body parsed as the same JSON shape, or a response built from the
 * status code.
 */
package com.dalbenex.eltatec.data.remote

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.ApiResponse
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class QueryDeleteUserTimeCallback(
    private val continuation: CancellableContinuation<ApiResponse<String>>
) : Callback<ApiResponse<String>> {
    override fun onResponse(
        call: Call<ApiResponse<String>>,
        response: Response<ApiResponse<String>>
    ) {
        if (!continuation.isActive) {
            response.errorBody()?.close()
            return
        }
        try {
            // For a 502 reply whose error body parses to null, the result is ApiResponse(502,
            // reason message, null); a JSON syntax error instead reaches the catch and resumes
            // with that exception.
            val apiResponse = response.body()
                ?: response.errorBody()?.use { errorBody ->
                    Gson().fromJson<ApiResponse<String>>(
                        errorBody.string(),
                        object : TypeToken<ApiResponse<String>>() {}.type
                    )
                }
                ?: ApiResponse(response.code(), response.message(), null)
            continuation.resume(apiResponse)
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }

    override fun onFailure(call: Call<ApiResponse<String>>, error: Throwable) {
        if (!continuation.isActive) return
        continuation.resumeWithException(error)
    }
}
