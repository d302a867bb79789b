/*
 * Wraps three remote authentication steps (an app version check, SMS-code login and sending an SMS
 * code) as cold flows. Each flow runs on the injected dispatcher and emits exactly one ResultState
 * per collection. Each request goes through remoteData.await. Any exception becomes
 * ResultState.Error, and an unsuccessful response becomes ResultState.Fail carrying an Int chosen
 * from the server code. Login and sendSmsCode both send the device id from
 * localData.getOrCreateSmsDeviceId. Login then stores the returned tokens in LocalData.
 */
package com.dalbenex.eltatec.data.repository

import com.dalbenex.eltatec.data.ResultState
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.data.model.AuthToken
import com.dalbenex.eltatec.data.model.LoggedInUser
import com.dalbenex.eltatec.data.remote.RemoteData
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * ioDispatcher goes to flowOn, so every flow body runs in that context whatever context the
 * collector uses.
 */
class LoginRepository @Inject constructor(
    val remoteData: RemoteData,
    val localData: LocalData,
    val ioDispatcher: CoroutineContext,
) {

    companion object

    fun checkAppVersionGeneral(version: String) =
        flow<ResultState<Int>> {
            val result = try {
                val response =
                    remoteData.await(remoteData.goService.checkAppVersion(version, "android"))
                // A non-Int payload throws ClassCastException here, and the catch below turns it
                // into Error.
                val data = response.data as Int?
                if (response.isSucces && data != null && data in 0..2) {
                    ResultState.Success(data)
                } else {
                    ResultState.Fail(2131952950)
                }
            } catch (ex: Exception) {
                ResultState.Error(ex)
            }
            emit(result)
        }.flowOn(ioDispatcher)

    fun login(username: String, password: String) =
        flow<ResultState<LoggedInUser>> {
            val result = try {
                val response = remoteData.await(
                    remoteData.authService.getMobileToken(
                        phone = username,
                        smsCode = password,
                        deviceId = localData.getOrCreateSmsDeviceId(),
                        platform = "android",
                        appVersion = "1434 1231"
                    )
                )
                if (response.isSucces) {
                    // A null token skips the storage block below.
                    val tok = response.data as AuthToken?
                    if (tok != null) {
                        val access = tok.access_token
                        val refresh = tok.refresh_token

                        // Store both tokens under the shared lock
                        synchronized(LocalData.lock) {
                            // The counter changes under the same lock as the saved tokens, so code
                            // that also synchronizes on LocalData.lock sees the bump and the new
                            // tokens together.
                            LocalData.tokenVersion += 1L
                            localData.saveAccessToken(access)
                            // The refresh token is written straight through the preferences editor
                            // under the key "refreshToken", not through a LocalData save method.
                            val editor = localData.preferences.edit()
                            editor.putString("refreshToken", refresh)
                            editor.apply()
                        }
                    }
                    ResultState.Success(LoggedInUser(tok!!.access_token))
                } else {
                    ResultState.Fail(
                        when (response.code) {
                            // These three server codes share one value, and any other failure code
                            // falls back to the else value.
                            11000, 18888, 18889 -> 2131952595
                            11007 -> 2131952603
                            else -> 2131952594
                        }
                    )
                }
            } catch (ex: Exception) {
                ResultState.Error(ex)
            }
            emit(result)
        }.flowOn(ioDispatcher)

    fun sendSmsCode(username: String, captchaToken: String?) = flow<ResultState<Unit?>> {
        val result = try {
            // The id is read once so that the challenge request and the send request carry the
            // same device id.
            val deviceId = localData.getOrCreateSmsDeviceId()
            val challengeResponse = remoteData.await(
                remoteData.authService.getSmsChallenge(
                    phone = username,
                    captchaToken = captchaToken,
                    deviceId = deviceId,
                    platform = "android"
                )
            )
            // A failed challenge is mapped with the same code table as a failed send, and no SMS
            // request is made.
            if (!challengeResponse.isSucces) {
                ResultState.Fail(
                    when (challengeResponse.code) {
                        11004 -> 2131953020
                        11005 -> 2131953019
                        11006 -> 2131953021
                        else -> 2131952180
                    }
                )
            } else {
                val token = challengeResponse.data as String?
                if (token.isNullOrBlank()) {
                    ResultState.Fail(2131952180)
                } else {
                    // The challenge token goes as smsChallenge, and the caller's captchaToken as
                    // captchaToken.
                    val smsResponse = remoteData.await(
                        remoteData.authService.sendSmsCode(
                            phone = username,
                            smsChallenge = token,
                            deviceId = deviceId,
                            platform = "android",
                            captchaToken = captchaToken
                        )
                    )
                    // Code 11001 counts as success even when isSucces is false.
                    if (smsResponse.isSucces || smsResponse.code == 11001) {
                        ResultState.Success(null)
                    } else {
                        ResultState.Fail(
                            when (smsResponse.code) {
                                11004 -> 2131953020
                                11005 -> 2131953019
                                11006 -> 2131953021
                                else -> 2131952180
                            }
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            ResultState.Error(ex)
        }
        // Each new collection repeats both requests, because the flow is cold.
        emit(result)
    }.flowOn(ioDispatcher)

}
