/*
 * Delivers the outcome of an ApiResponse<Boolean> call to a suspended coroutine, resuming it once
 * and only while active; any HTTP reply, success or error status, resolves to an ApiResponse, and
 * only transport failures or parse errors resume with an exception.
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

class DeleteUserCallback(
    private val continuation: CancellableContinuation<ApiResponse<Boolean>>
) : Callback<ApiResponse<Boolean>> {
    override fun onResponse(
        call: Call<ApiResponse<Boolean>>,
        response: Response<ApiResponse<Boolean>>
    ) {
        // A cancelled continuation cannot be resumed, so the reply is dropped after closing its
        // error body.
        if (!continuation.isActive) {
            response.errorBody()?.close()
            return
        }
        try {
            val body = response.body()
            val apiResponse = if (body != null) {
                body
            } else {
                // 后端返回 4xx/5xx 时 body() 为 null，需从 errorBody 解析
                val errorBody = response.errorBody()
                if (errorBody != null) {
                    val gson = Gson()
                    // The error stream is read once and closed by use; malformed JSON makes
                    // fromJson throw, which the catch below passes on as the coroutine's
                    // exception.
                    val errorJson = errorBody.use { it.string() }
                    gson.fromJson<ApiResponse<Boolean>>(
                        errorJson,
                        object : TypeToken<ApiResponse<Boolean>>() {}.type
                    ) ?: ApiResponse(response.code(), response.message(), null)
                } else {
                    ApiResponse(response.code(), response.message(), null)
                }
            }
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
