/*
 * Resumes a coroutine waiting on an ApiResponse<Boolean> call, at most once and only while that
 * coroutine is active; transport failures become exceptions, while any HTTP reply becomes an
 * ApiResponse.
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

class CancelDeleteUserCallback(
    private val continuation: CancellableContinuation<ApiResponse<Boolean>>
) : Callback<ApiResponse<Boolean>> {
    override fun onResponse(
        call: Call<ApiResponse<Boolean>>,
        response: Response<ApiResponse<Boolean>>
    ) {
        if (!continuation.isActive) {
            response.errorBody()?.close()
            return
        }
        try {
            // Each step of the elvis chain runs only when the one before yields null: the parsed
            // body, then the error body parsed as JSON, then a response built from status code and
            // reason message, so a 403 whose error body parses to null gives ApiResponse(403,
            // message, null); malformed JSON throws into the catch instead.
            val apiResponse = response.body()
                ?: response.errorBody()?.use { errorBody ->
                    Gson().fromJson<ApiResponse<Boolean>>(
                        errorBody.string(),
                        object : TypeToken<ApiResponse<Boolean>>() {}.type
                    )
                }
                ?: ApiResponse(response.code(), response.message(), null)
            continuation.resume(apiResponse)
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }

    override fun onFailure(call: Call<ApiResponse<Boolean>>, error: Throwable) {
        if (!continuation.isActive) return
        continuation.resumeWithException(error)
    }
}
