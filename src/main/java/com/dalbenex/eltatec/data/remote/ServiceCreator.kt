/*
 * Builds the shared HTTP stack: one OkHttpClient with long timeouts, a bearer-token authenticator
 * and two application interceptors, used by two Retrofit instances, one for the main API and one
 * for the Go service gateway. Each call passes the logging interceptor first and then the
 * error-handling interceptor. The error-handling interceptor turns thrown exceptions and body-less
 * responses into JSON envelopes with code, message and data fields, so the Gson converters get a
 * body instead of an exception. The authenticator's refresh function blocks the OkHttp thread on
 * the coordinator's forced refresh.
 */
package com.dalbenex.eltatec.data.remote

import com.dalbenex.eltatec.BASE_URL
import com.dalbenex.eltatec.GO_SERVICE_BASE_URL
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Created once through injection, so every repository that reads apiRetrofit or goRetrofit shares
 * one connection pool and one refresh path.
 */
@Singleton
class ServiceCreator
@Inject
constructor(
    tokenRefreshCoordinator: TokenRefreshCoordinator,
) {
    // Catches failures from the rest of the chain and returns them as synthetic responses.
    class ErrorHandlingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // OkHttp runs the authenticator inside chain.proceed, so an exception from a token
            // refresh also lands in the catch below.
            return try {
                val response = chain.proceed(request)
                val body = response.body
                // A missing body is replaced with an envelope built from the status line, so
                // converters still have JSON to parse.
                if (body == null) {
                    val contentType = "application/json".toMediaTypeOrNull()
                    // A successful response gets an empty data object and an error gets null data;
                    // for example, a 204 becomes {"code":204,...,"data":{}}.
                    val bodyJson =
                        if (response.isSuccessful) {
                            """{"code":${response.code},"message":"${response.message}","data":{}}"""
                        } else {
                            """{"code":${response.code},"message":"${response.message}","data":null}"""
                        }
                    val newBody = bodyJson.toResponseBody(contentType)
                    val newResponse =
                        response
                            .newBuilder()
                            .body(newBody)
                            .build()
                    return newResponse
                }
                response
            } catch (e: Exception) {
                // The order matters because ConnectException, SocketTimeoutException and
                // SSLException are all subclasses of IOException, and ConnectException also
                // extends SocketException, so the specific types must be checked first to get
                // their own message.
                val errorMessage =
                    when (e) {
                        is UnknownHostException -> "无法解析服务器地址，请检查网络连接"
                        is ConnectException -> "无法连接到服务器，请检查网络连接"
                        is SocketTimeoutException -> "连接超时，请稍后重试"
                        is SocketException -> "网络连接异常，请检查网络状态"
                        is SSLException -> "安全连接失败，请检查网络环境"
                        is IOException -> "数据传输异常"
                        else -> "请求处理异常"
                    }
                // Pseudo status codes: network-level failures map to 599, any other IOException to
                // 598, and a non-IO exception such as IllegalStateException to 500.
                val statusCode =
                    when (e) {
                        is UnknownHostException, is ConnectException,
                        is SocketTimeoutException, is SocketException, is SSLException,
                        -> 599
                        is IOException -> 598
                        else -> 500
                    }
                buildErrorResponse(request, statusCode, errorMessage, e.message)
            }
        }

        companion object {
            private fun buildErrorResponse(
                request: okhttp3.Request,
                code: Int,
                message: String,
                debugMessage: String?,
            ): Response {
                // Double quotes in the exception text are escaped so the hand-built JSON stays
                // parseable, so bad "x" becomes bad \"x\"; a null message leaves the text after
                // the colon empty.
                val sanitized = debugMessage?.replace("\"", "\\\"") ?: ""
                val body = """{"code":$code,"message":"$message: $sanitized","data":null}"""
                return Response
                    .Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(code)
                    .message(message)
                    .body(body.toResponseBody("application/json".toMediaTypeOrNull()))
                    .build()
            }
        }
    }

    val apiRetrofit: Retrofit

    // Go 服务网关 Retrofit，与主接口共用同一个 OkHttpClient
    val goRetrofit: Retrofit

    init {
        val logger = getLogger()
        // The 120-second timeouts apply to connect, read and write alike.
        val okHttpClient =
            OkHttpClient
                .Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .authenticator(BearerRefreshAuthenticator { runBlocking { tokenRefreshCoordinator.refreshRejectedAccessToken(it) }.token })
                .addInterceptor(logger)
                .addInterceptor(ErrorHandlingInterceptor())
                .build()
        // Both Retrofit instances share okHttpClient, so the logging, error conversion and token
        // refresh behave the same for both base URLs.
        apiRetrofit =
            Retrofit
                .Builder()
                .client(okHttpClient)
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        goRetrofit =
            Retrofit
                .Builder()
                .client(okHttpClient)
                .baseUrl(GO_SERVICE_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

    // No level is set, so the interceptor keeps the library default.
    private fun getLogger(): HttpLoggingInterceptor {
        val loggingInterceptor = HttpLoggingInterceptor()
        return loggingInterceptor
    }
}
