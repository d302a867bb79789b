/*
 * Wraps three authenticated network calls (an RTC token fetch, a chat audio upload and a chat file
 * upload) as single-value flows of ResultState that run on the injected IO context. Each call
 * first asks the token coordinator for a valid access token. It then sends a bearer header built
 * from the stored access token and maps the server reply to Success or to Fail with a string
 * resource. tryMethod turns thrown exceptions into Error states.
 */
package com.dalbenex.eltatec.data.repository

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.ResultState
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.data.remote.RemoteData
import com.dalbenex.eltatec.data.remote.TokenRefreshCoordinator
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ChatRepository @Inject constructor(
    private val remoteData: RemoteData,
    private val localData: LocalData,
    private val ioDispatcher: CoroutineContext,
    private val tokenRefreshCoordinator: TokenRefreshCoordinator
) {
    fun getRtcToken(channelName: String): Flow<ResultState<String>> {
        return tryMethod {
            // checkToken is false when the coordinator yields null, so no request is made and the
            // flow emits Fail(service_error).
            if (!checkToken()) return@tryMethod ResultState.Fail(R.string.service_error)
            val response = remoteData.await(
                remoteData.userService.rtcTokenBuilder(
                    authorization = "bearer ${localData.accessToken}",
                    channelName = channelName
                )
            )
            if (response.isSucces) {
                // If the server reports success with null data, the !! throws, and tryMethod
                // catches it and emits Error rather than Success.
                ResultState.Success(response.data!!)
            } else {
                ResultState.Fail(R.string.unknown_user)
            }
        }.flowOn(ioDispatcher)
    }

    fun uploadChatAudio(audioFile: File): Flow<ResultState<String>> {
        return tryMethod {
            if (!checkToken()) return@tryMethod ResultState.Fail(R.string.service_error)
            // Sends the file under the form field "file" with its own file name, declared as
            // audio/mp4.
            val audioBody = MultipartBody.Part.createFormData(
                "file",
                audioFile.name,
                audioFile.asRequestBody("audio/mp4".toMediaType())
            )
            val response = remoteData.await(
                remoteData.goService.uploadChatAudio(
                    authorization = "bearer ${localData.accessToken}",
                    file = audioBody
                )
            )
            // A null or a blank URL both count as failure; for example, success with "" still
            // yields Fail(chat_send_failed).
            val url = response.data as String?
            if (response.isSucces && !url.isNullOrBlank()) {
                ResultState.Success(url)
            } else {
                ResultState.Fail(R.string.chat_send_failed)
            }
        }.flowOn(ioDispatcher)
    }

    fun uploadChatFile(files: ArrayList<MultipartBody.Part>): Flow<ResultState<List<String>>> {
        return tryMethod {
            if (!checkToken()) return@tryMethod ResultState.Fail(R.string.service_error)
            // The caller builds the multipart parts, and they are passed to the service as given.
            val response = remoteData.await(
                remoteData.goService.uploadChatFile(
                    authorization = "bearer ${localData.accessToken}",
                    files = files
                )
            )
            if (response.isSucces) {
                ResultState.Success(response.data!!)
            } else {
                ResultState.Fail(R.string.profile_image_upload_failed)
            }
        }.flowOn(ioDispatcher)
    }

    // Emits the block's result, or an Error state for a failure; cancellation is rethrown.
    private fun <T> tryMethod(block: suspend () -> ResultState<T>): Flow<ResultState<T>> = flow {
        val state: ResultState<T> = try {
            block()
        } catch (e: Exception) {
            // Without this check, catching Exception would swallow coroutine cancellation and emit
            // an Error after the collector stopped.
            if (e is CancellationException) throw e
            ResultState.Error(e)
        }
        emit(state)
    }

    /**
     * Only a null result from the coordinator means there is no usable token.
     */
    private suspend fun checkToken(): Boolean =
        tokenRefreshCoordinator.validAccessToken(null) != null
}
