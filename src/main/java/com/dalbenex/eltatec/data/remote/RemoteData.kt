/*
 * Builds the app's Retrofit service proxies and adapts some of their calls to coroutines. Auth,
 * user and square services come from apiRetrofit and the Go service from goRetrofit, each created
 * once per RemoteData. The three account-deletion methods enqueue a Go service call, hand the
 * continuation to a per-endpoint callback and cancel the call when the coroutine is cancelled. The
 * generic await does the same for any call but replaces a missing body with an ApiResponse built
 * from the status code, and maps some network failures to ApiResponse values with codes 597 to 599
 * or 500.
 */
package com.dalbenex.eltatec.data.remote

import com.dalbenex.eltatec.data.model.ApiResponse
import com.dalbenex.eltatec.data.remote.service.AuthService
import com.dalbenex.eltatec.data.remote.service.GoService
import com.dalbenex.eltatec.data.remote.service.SquareService
import com.dalbenex.eltatec.data.remote.service.UserService
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * All four properties are set in the constructor, so a failing create call fails construction of
 * RemoteData itself.
 */
class RemoteData @Inject constructor(
    serviceCreator: ServiceCreator
) {

    /**
     * 登录服务
     */
    val authService: AuthService = serviceCreator.apiRetrofit.create(AuthService::class.java)

    /**
     * 用户服务
     */
    val userService: UserService = serviceCreator.apiRetrofit.create(UserService::class.java)

    /**
     * 广场服务
     */
    val squareService: SquareService = serviceCreator.apiRetrofit.create(SquareService::class.java)

    /**
     * Go 服务
     */
    val goService: GoService = serviceCreator.goRetrofit.create(GoService::class.java)

    // Account deletion: schedule, cancel, and query the scheduled time.
    suspend fun deleteUser(token: String): ApiResponse<Boolean> = suspendCancellableCoroutine { continuation ->
        val call = goService.deleteUser(token)
        call.enqueue(DeleteUserCallback(continuation))
        // Cancelling the call makes Retrofit report onFailure, which the callback ignores because
        // the continuation is no longer active.
        continuation.invokeOnCancellation { call.cancel() }
    }

    suspend fun cancelDeleteUser(token: String): ApiResponse<Boolean> = suspendCancellableCoroutine { continuation ->
        val call = goService.cancelDeleteUser(token)
        call.enqueue(CancelDeleteUserCallback(continuation))
        continuation.invokeOnCancellation { call.cancel() }
    }

    suspend fun queryDeleteUserTime(token: String): ApiResponse<String> = suspendCancellableCoroutine { continuation ->
        val call = goService.queryDeleteUserTime(token)
        call.enqueue(QueryDeleteUserTimeCallback(continuation))
        continuation.invokeOnCancellation { call.cancel() }
    }

    /**
     * 将异常转换为标准的 ApiResponse 格式
     */
    private fun <T> toErrorResponse(e: Throwable): T? {
        return try {
            // Looks up the (int, String, Object) constructor by reflection; if lookup or
            // construction throws, the catch returns null and onFailure resumes with the failure's
            // own exception instead.
            val constructor = ApiResponse::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java, Any::class.java)
            
            // Example: an UnknownHostException yields ApiResponse(599, network message, null); an
            // unlisted exception type yields code 500 with its message appended.
            @Suppress("UNCHECKED_CAST")
            val errorResponse = when (e) {
                is java.net.UnknownHostException -> constructor.newInstance(599, "网络连接失败，请检查网络设置", null)
                is java.net.SocketTimeoutException -> constructor.newInstance(598, "连接超时，请稍后重试", null)
                is java.net.ConnectException -> constructor.newInstance(597, "无法连接到服务器", null)
                else -> constructor.newInstance(500, "网络请求失败: ${e.message}", null)
            }
            // The cast is unchecked because T is erased, so if T is not an ApiResponse type the
            // mismatch only shows where the caller uses the result.
            errorResponse as T
        } catch (ex: Exception) {
            ex.message
            null
        }
    }

    /**
     * 挂起等待 Retrofit Call 的结果
     */
    suspend fun <T> await(call: Call<T>): T {
        // The cancellation handler is registered before enqueue, so a cancel arriving while the
        // call is in flight stops the HTTP request.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                call.cancel()
            }

            call.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    // 检查协程是否仍然活跃
                    if (!continuation.isActive) {
                        // Close the error body of a reply nobody will read, releasing its
                        // connection.
                        response.errorBody()?.close()
                        return
                    }
                    
                    // body is null for non-2xx replies and for successful replies with no content,
                    // such as 204.
                    val body = response.body()
                    if (body != null) {
                        continuation.resume(body)
                    } else {
                        // body 为 null 时（如 204 或非 2xx 响应），按状态码创建默认的 ApiResponse
                        try {
                            val code = response.code()
                            val message = response.message()
                            var defaultResponse: ApiResponse<*>? = null
                            try {
                                val constructor = ApiResponse::class.java.getDeclaredConstructor(Int::class.java, String::class.java, Any::class.java)
                                // Worked example: a 204 reply becomes ApiResponse(200, "success",
                                // null), while a 404 becomes ApiResponse(404, reason message,
                                // null); the error body is not parsed here.
                                defaultResponse = when (code) {
                                    in 200..299 -> {
                                        // 2xx 成功状态码,返回成功的 ApiResponse
                                        constructor.newInstance(200, "success", null)
                                    }
                                    else -> {
                                        // 其他状态码,创建错误响应
                                        constructor.newInstance(code, message, null)
                                    }
                                }
                            } catch (ex: Exception) {
                                ex.message
                            }
                            if (defaultResponse != null) {
                                call.request().url.toString()
                                @Suppress("UNCHECKED_CAST")
                                continuation.resume(defaultResponse as T)
                            } else {
                                // Reached only when constructor lookup or instantiation threw and
                                // left defaultResponse null.
                                continuation.resumeWithException(
                                    RuntimeException("无法创建默认响应对象，响应码: ${response.code()}")
                                )
                            }
                        } catch (ex: Exception) {
                            continuation.resumeWithException(
                                RuntimeException("创建默认响应对象失败: ${ex.message}")
                            )
                        }
                    }
                }

                // A cancelled or completed continuation is left alone, which also covers the
                // failure Retrofit reports after call.cancel().
                override fun onFailure(call: Call<T>, error: Throwable) {
                    // 先检查 continuation 是否已经完成
                    // 如果已经完成（例如已经调用了 resume），就不能再调用 resumeWithException
                    // 否则会抛出异常
                    if (!continuation.isActive) {
                        return
                    }
                    
                    // 尝试将异常转换为错误响应
                    try {
                        // Known network exceptions become an ApiResponse result instead of an
                        // exception, so callers of await see them as codes 597 to 599 or 500.
                        val errorResponse = toErrorResponse<T>(error)
                        if (errorResponse != null) {
                            call.request().url.toString()
                            continuation.resume(errorResponse)
                        } else {
                            // 转换失败时以原始异常恢复
                            continuation.resumeWithException(error)
                        }
                    } catch (ex: Exception) {
                        // 如果转换过程中出现异常，以原始异常恢复
                        continuation.resumeWithException(error)
                    }
                }
            })
        }
    }
}
