/*
 * Suspends until a Retrofit ApiResponse<Any> call finishes, delivering its result through
 * AwaitAccountDeletionCallback, and cancels the HTTP call if the awaiting coroutine is cancelled.
 */
package com.dalbenex.eltatec.data.remote

import com.dalbenex.eltatec.data.model.ApiResponse
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call

/**
 * 扩展函数：将 Retrofit Call 转换为协程挂起函数
 */
suspend fun Call<ApiResponse<Any>>.awaitAccountDeletion(): ApiResponse<Any> = 
    suspendCancellableCoroutine { continuation ->
        enqueue(AwaitAccountDeletionCallback(continuation))
        continuation.invokeOnCancellation {
            cancel()
        }
    }
