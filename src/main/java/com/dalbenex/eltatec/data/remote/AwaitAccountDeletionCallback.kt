/*
 * Turns Retrofit's callback for an ApiResponse<Any> call into the value or exception of a
 * suspended coroutine, resuming only while that coroutine is still active; the second class
 * cancels the call it holds whenever it is invoked, matching the shape of a cancellation handler.
 */
package com.dalbenex.eltatec.data.remote

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.ApiResponse
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 注销账号相关请求的回调
 */
class AwaitAccountDeletionCallback(
    private val continuation: CancellableContinuation<ApiResponse<Any>>
) : Callback<ApiResponse<Any>> {
    override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
        // A cancelled coroutine must not be resumed, so the reply is dropped and its error body
        // closed to release the connection.
        if (!continuation.isActive) {
            response.errorBody()?.close()
            return
        }
        try {
            val body = response.body()
            if (body != null) {
                continuation.resume(body)
            } else {
                // 尝试从错误响应中获取
                val errorBody = response.errorBody()
                // use closes the error body even if reading or parsing throws; a parse to null
                // falls back to the status code and reason message, e.g. ApiResponse(500, message,
                // null).
                val apiResponse = errorBody?.use {
                    Gson().fromJson<ApiResponse<Any>>(
                        it.string(),
                        object : TypeToken<ApiResponse<Any>>() {}.type
                    )
                }
                // 如果都失败了，按响应码和消息创建一个响应
                continuation.resume(
                    apiResponse ?: ApiResponse(response.code(), response.message(), null)
                )
            }
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }

    override fun onFailure(call: Call<ApiResponse<Any>>, error: Throwable) {
        if (!continuation.isActive) return
        continuation.resumeWithException(error)
    }
}

/**
 * 协程取消时取消对应的 Call
 */
class AwaitAccountDeletionCancelHandler(
    private val call: Call<ApiResponse<Any>>
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
