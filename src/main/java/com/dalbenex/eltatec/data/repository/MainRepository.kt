/*
 * Gates each authenticated backend call behind a token check, then sends the request with a bearer
 * header built from the locally stored access token and maps the response to a result object. Most
 * calls go through tryMethod, which wraps a suspending block in a single-value Flow on the
 * injected I/O context and turns thrown exceptions into ResultState.Error. uploadAudio and
 * uploadAvatarFile do that wrapping by hand, and sendOnlineModeLocation returns a plain Boolean. A
 * failed token check yields the session-expired message and sends no request. refreshRuntimeConfig
 * stores server-provided calling settings in shared preferences.
 */
package com.dalbenex.eltatec.data.repository

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.ResultState
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.data.model.AvatarUploadResult
import com.dalbenex.eltatec.data.model.Cryptolalia
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.OnlineModeLocationSendPayload
import com.dalbenex.eltatec.data.model.withDefaultsForNulls
import com.dalbenex.eltatec.data.remote.RemoteData
import com.dalbenex.eltatec.data.remote.TokenRefreshCoordinator
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * ioDispatcher is the context that the Flow-returning calls and uploadAudio switch to. remoteData
 * supplies the services and the await helper whose responses carry isSucces, data, message and
 * code.
 */
class MainRepository @Inject constructor(
    val remoteData: RemoteData,
    val localData: LocalData,
    val ioDispatcher: CoroutineContext,
    val tokenRefreshCoordinator: TokenRefreshCoordinator
) {

    // True when the coordinator yields a usable access token.
    suspend fun checkToken(): Boolean = tokenRefreshCoordinator.validAccessToken(null) != null

    val agoraAppId: String
        get() = localData.agoraAppId

    fun getOrCreateDeviceId(): String = localData.getOrCreateSmsDeviceId()

    /**
     * Fetches runtime config for this device id and stores three values with apply(), so the
     * preference write is asynchronous. Any exception becomes ResultState.Error instead of
     * propagating.
     */
    suspend fun refreshRuntimeConfig(): ResultState<Boolean> = try {
        val deviceId = localData.getOrCreateSmsDeviceId()
        val response = remoteData.await(
            remoteData.userService.getRuntimeConfig(deviceId, "android", "1434 1231")
        )
        val data = response.data
        // Both the success flag and a non-null payload are required. A successful response with no
        // data is reported as a network error like any other failure.
        if (response.isSucces && data != null) {
            val editor = localData.preferences().edit()
            editor.putString("agoraAppId", data.agoraAppId)
            editor.putString("agoraConfigVersion", data.configVersion)
            editor.putBoolean("agoraEnabled", data.agoraEnabled)
            editor.apply()
            ResultState.Success(true)
        } else {
            ResultState.Fail(R.string.networks_error)
        }
    } catch (e: Exception) {
        ResultState.Error(e)
    }

    /**
     * Hands the given refresh token to the coordinator. A null result means the session can't be
     * restored and is reported as the re-login message.
     */
    suspend fun getToken(refreshToken:String?): ResultState<String> {
        val validToken = tokenRefreshCoordinator.validAccessToken(refreshToken)
        return if (validToken != null) {
            ResultState.Success(validToken)
        } else {
            ResultState.Fail(R.string.sessions_expired_plz_re_login)
        }
    }

    /**
     * The token check runs first, and no request is sent if it fails. The header reads
     * localData.accessToken at call time. On success, nulls in the returned user are replaced with
     * defaults before emission.
     */
    fun getUser(code:String) : Flow<ResultState<User>>  = tryMethod {
        if (!checkToken()) {
            ResultState.Fail(R.string.sessions_expired_plz_re_login)
        }else{
            val token = "bearer ${localData.accessToken}"
            val response = remoteData.await(remoteData.userService.getUser(token,code))
            val data = response.data
            return@tryMethod if (response.isSucces && data != null){
                ResultState.Success(data.withDefaultsForNulls())
            }else{
                ResultState.Fail(R.string.networks_error)
            }
        }
    }

    fun deleteUser(): Flow<ResultState<Boolean>> = tryMethod {
        if (!checkToken()) {
            ResultState.Fail(R.string.sessions_expired_plz_re_login)
        } else {
            val token = "bearer ${localData.accessToken}"
            // This calls remoteData.deleteUser directly rather than await on a service call. On
            // failure, the response and a literal fallback id are passed to
            // getAccountDeletionErrorResId to choose the message id.
            val response = remoteData.deleteUser(token)
            if (response.isSucces && response.data != null) {
                ResultState.Success(response.data!!)
            } else {
                ResultState.Fail(getAccountDeletionErrorResId(response, 2131952353))
            }
        }
    }

    fun cancelDeleteUser(): Flow<ResultState<Boolean>> = tryMethod {
        if (!checkToken()) {
            ResultState.Fail(R.string.sessions_expired_plz_re_login)
        } else {
            val token = "bearer ${localData.accessToken}"
            val response = remoteData.cancelDeleteUser(token)
            val data = response.data
            if (response.isSucces && data != null) {
                ResultState.Success(data)
            } else {
                ResultState.Fail(
                    getAccountDeletionErrorResId(
                        response = response,
                        defaultResId = R.string.account_cancel_deletion_failed
                    )
                )
            }
        }
    }

    /**
     * Same shape as cancelDeleteUser, but the payload is a String and the fallback is the generic
     * network error.
     */
    fun queryDeleteUserTime(): Flow<ResultState<String>> = tryMethod {
        if (!checkToken()) {
            ResultState.Fail(R.string.sessions_expired_plz_re_login)
        } else {
            val token = "bearer ${localData.accessToken}"
            val response = remoteData.queryDeleteUserTime(token)
            val data = response.data
            if (response.isSucces && data != null) {
                ResultState.Success(data)
            } else {
                ResultState.Fail(
                    getAccountDeletionErrorResId(
                        response = response,
                        defaultResId = R.string.networks_error
                    )
                )
            }
        }
    }


    fun execCryptolalia(cryptolalia: Cryptolalia): Flow<ResultState<Boolean>> = tryMethod {
        if (!checkToken()) {
            ResultState.Fail(R.string.sessions_expired_plz_re_login)
        }else{
            val token = "bearer ${localData.accessToken}"
            val response = remoteData.await(remoteData.squareService.execCryptolalia(token,cryptolalia))
            // Only isSucces is checked here. If data is null, the !! throws, and tryMethod turns
            // that into ResultState.Error rather than Fail.
            if(response.isSucces){
                return@tryMethod ResultState.Success(response.data!!)
            }else{
                return@tryMethod ResultState.Fail(R.string.server_exception)
            }
        }
    }



    /**
     * Returns a ResultState directly rather than a Flow; wiki selects the wiki or the content
     * audio endpoint. Every non-cancellation exception becomes the same failed-data-load Fail, so
     * this never returns Error.
     */
    suspend fun uploadAudio(file: File, wiki: Boolean): ResultState<String> =
        withContext(ioDispatcher) {
            try {
                if (!checkToken()) {
                    ResultState.Fail(R.string.sessions_expired_plz_re_login)
                } else {
                    val requestFile = file
                        .asRequestBody("audio/mp4".toMediaType())
                    // Sent as a multipart part named file with the file's own name and an
                    // audio/mp4 type, whatever the extension.
                    val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
                    val token = "bearer ${localData.accessToken}"
                    val response = if (wiki) {
                        remoteData.await(remoteData.goService.uploadWikiAudio(token, body))
                    } else {
                        remoteData.await(remoteData.goService.uploadContentAudio(token, body))
                    }
                    val uploadedPath = response.data
                    // A blank path counts as failure, so a Success always carries a non-blank
                    // path.
                    if (response.isSucces && !uploadedPath.isNullOrBlank()) {
                        ResultState.Success(uploadedPath)
                    } else {
                        ResultState.Fail(R.string.failed_data_load)
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so withContext cancels normally instead of reporting a
                // failure.
                if (e is CancellationException) throw e
                ResultState.Fail(R.string.failed_data_load)
            }
        }

    /**
     * Emits exactly one AvatarUploadResult on ioDispatcher; the multipart body is built by the
     * caller.
     */
    fun uploadAvatarFile(body: MultipartBody.Part): Flow<AvatarUploadResult> = flow {
        val result = try {
            if (!checkToken()) {
                AvatarUploadResult.Fail(
                    errorCode = R.string.sessions_expired_plz_re_login,
                )
            } else {
                val token = "bearer ${localData.accessToken}"
                val response = remoteData.await(remoteData.goService.uploadAvatarFile(token, body))
                val avatarFileName = response.data
                if (response.isSucces && !avatarFileName.isNullOrBlank()) {
                    AvatarUploadResult.Success(avatarFileName)
                } else {
                    AvatarUploadResult.Fail(
                        message = response.message.ifBlank { null },
                        errorCode = if (response.code == 599) {
                            null
                        } else {
                            2131953091
                        },
                    )
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            AvatarUploadResult.Error(e)
        }
        emit(result)
    }.flowOn(ioDispatcher)


    /**
     * Has no try/catch and no context switch, so it runs on the caller's dispatcher and lets
     * exceptions from await reach the caller. False means either a failed token check or an
     * unsuccessful response.
     */
    suspend fun sendOnlineModeLocation(payload: OnlineModeLocationSendPayload): Boolean {
        if (!checkToken()) return false
        val token = "bearer ${localData.accessToken}"
        val response = remoteData.await(remoteData.goService.sendOnlineModeLocation(token, payload))
        return response.isSucces
    }

    /**
     * The flow is cold: block runs once per collection on ioDispatcher via flowOn, and each run
     * emits exactly one value. Collecting twice therefore sends the request twice.
     */
    fun <T> tryMethod(block: suspend () -> ResultState<T>): Flow<ResultState<T>> = flow {
        val response: ResultState<T> = try {
            block()
        } catch (e: Exception) {
            // Cancellation passes through so that a cancelled collector isn't turned into an Error
            // result.
            if (e is CancellationException) throw e
            ResultState.Error(e)
        }
        emit(response)
    }.flowOn(ioDispatcher)

}
