/*
 * Hands out a usable access token and rotates it with the stored refresh token when needed. Both
 * forced refresh after a rejected token and proactive refresh of tokens at least 20 hours old go
 * through resolveAccessToken, reached from two suspend entry points that switch to Dispatchers.IO.
 * That method holds refreshLock for the whole decision and network call, but takes the store's
 * credentialLock only for short reads and writes. A session number is read first and checked again
 * after each wait; if it has changed, the refresh is abandoned with a CancellationException and
 * nothing is written. Each result pairs a token with a flag saying whether the failure is
 * temporary.
 */
package com.dalbenex.eltatec.data.remote

import android.util.Log
import androidx.core.content.edit
import com.dalbenex.eltatec.data.local.LocalData
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class TokenRefreshCoordinator
    @Inject
    constructor(
        localData: LocalData,
    ) {
        // All credential reads and writes below cast this to LocalTokenCredentialStore to reach
        // localData.
        private val credentialStore: TokenCredentialStore = LocalTokenCredentialStore(localData)
        private val refreshCall: TokenRefreshCall = HttpTokenRefreshCall()
        // The clock is held as a function, so the age check reads the time through one place.
        private val nowMillis: () -> Long = System::currentTimeMillis
        private val logger: (String) -> Unit = { message -> Log.w("TokenRefreshCoordinator", message) }
        // Guards the whole refresh sequence, separate from credentialLock, so other credential
        // users are not blocked during the network call.
        private val refreshLock = Any()

        // Non-forced path: returns the stored token unchanged unless it is missing or due for
        // proactive refresh.
        suspend fun validAccessToken(rejectedToken: String?): String? =
            withContext(Dispatchers.IO) {
                resolveAccessToken(rejectedToken, forceRefresh = false).token
            }

        // Forces a refresh unless the rejected token has already been replaced by a newer one.
        suspend fun refreshRejectedAccessToken(rejectedToken: String): AccessTokenResolution =
            withContext(Dispatchers.IO) {
                resolveAccessToken(rejectedToken, forceRefresh = true)
            }

        private fun resolveAccessToken(
            rejectedToken: String?,
            forceRefresh: Boolean,
        ): AccessTokenResolution {
            // The session is captured before waiting on refreshLock, so an account switch that
            // happens while this caller queues behind another refresh is detected.
            val startedSession =
                synchronized(credentialStore.credentialLock) {
                    credentialStore.credentialSession
                }
            // Serialize refresh so concurrent 401 callers do not rotate/overwrite tokens in parallel.
            synchronized(refreshLock) {
                val credentialSnapshot =
                    synchronized(credentialStore.credentialLock) {
                        if (credentialStore.credentialSession != startedSession) {
                            // On the JVM this is the same type coroutines use for cancellation, so
                            // callers inside withContext see it as cancelled rather than failed.
                            throw CancellationException(
                                "Account changed while refreshing credentials",
                            )
                        }
                        val currentToken =
                            (credentialStore as LocalTokenCredentialStore).localData.accessToken
                                .takeUnless { it.isBlank() }
                        // If another caller has already replaced the rejected token, its
                        // replacement is returned without a network call; rejected "A" with stored
                        // "B" returns "B", and with nothing stored it returns null.
                        if (forceRefresh &&
                            rejectedToken != null &&
                            currentToken != rejectedToken
                        ) {
                            return AccessTokenResolution(currentToken, temporarilyUnavailable = false)
                        }
                        if (!forceRefresh && currentToken != null && !isProactiveRefreshDue()) {
                            return AccessTokenResolution(currentToken, temporarilyUnavailable = false)
                        }

                        // 只有存在 refresh token 时才发起刷新请求。
                        val currentRefreshToken =
                            (credentialStore as LocalTokenCredentialStore).localData.refreshToken
                                .takeUnless { it.isBlank() }
                                ?: return AccessTokenResolution(
                                    null,
                                    temporarilyUnavailable = false,
                                )
                        // The device id is read or created while still under credentialLock, so it
                        // belongs to the same snapshot as the tokens.
                        val smsDeviceId =
                            (credentialStore as LocalTokenCredentialStore).localData.getOrCreateSmsDeviceId()
                        Triple(currentToken, currentRefreshToken, smsDeviceId)
                    }

                // The call runs outside credentialLock but inside refreshLock, so concurrent
                // refreshers wait here and then take the early return above.
                val result =
                    refreshCall.refresh(
                        credentialSnapshot.second,
                        credentialSnapshot.third,
                    )

                return synchronized(credentialStore.credentialLock) {
                    // The session is checked again before writing, so tokens for an account that
                    // was replaced during the call are discarded.
                    if (credentialStore.credentialSession != startedSession) {
                        throw CancellationException("Account changed while refreshing credentials")
                    }
                    when (result) {
                        is TokenRefreshResult.Success -> {
                            val tokens = result.tokens
                            val accessToken = tokens.access_token
                            val refreshToken = tokens.refresh_token
                            // An incomplete pair keeps the old token and is reported as temporary,
                            // so neither stored token is overwritten.
                            if (accessToken.isNullOrBlank() ||
                                refreshToken.isNullOrBlank()
                            ) {
                                logger(
                                    "Token refresh returned empty credentials",
                                )
                                return@synchronized AccessTokenResolution(
                                    credentialSnapshot.first,
                                    temporarilyUnavailable = true,
                                )
                            }
                            val localData = (credentialStore as LocalTokenCredentialStore).localData
                            // The access token is saved first, then the rotated refresh token goes
                            // straight into preferences under "refreshToken".
                            localData.saveAccessToken(accessToken)
                            localData.preferences.edit {
                                putString("refreshToken", refreshToken)
                            }
                            AccessTokenResolution(
                                result.tokens.access_token,
                                temporarilyUnavailable = false,
                            )
                        }

                        is TokenRefreshResult.Rejected -> {
                            // Only response code 18888 clears the stored credentials and returns a
                            // null token with temporarilyUnavailable false; any other code,
                            // including null, keeps the old token and marks it temporary, so
                            // code=401 yields (old token, true).
                            if (result.responseCode == 18888) {
                                (credentialStore as LocalTokenCredentialStore).localData.clearCredentials()
                            }
                            logger(
                                "Token refresh rejected: code=${result.responseCode}",
                            )
                            AccessTokenResolution(
                                token = credentialSnapshot.first.takeUnless {
                                    result.responseCode == 18888
                                },
                                temporarilyUnavailable = result.responseCode != 18888,
                            )
                        }

                        is TokenRefreshResult.TemporaryFailure -> {
                            // Transient failures leave credentials untouched and return the
                            // snapshot token.
                            logger("Token refresh temporarily failed: ${result.description}")
                            AccessTokenResolution(
                                credentialSnapshot.first,
                                temporarilyUnavailable = true,
                            )
                        }
                    }
                }
            }
        }

        // A missing or unparseable issue time counts as due, so such a token is refreshed on the
        // next non-forced call.
        private fun isProactiveRefreshDue(): Boolean {
            val tokenTime = (credentialStore as LocalTokenCredentialStore).localData.accessTokenTime
            if (tokenTime.isNullOrBlank()) return true
            val issuedAtMillis =
                runCatching { TOKEN_TIME_FORMAT.get().parse(tokenTime)?.time }
                    .getOrNull() ?: return true
            // With a threshold of 72,000,000 ms, a token issued 21 hours ago (75,600,000 ms) is
            // due, and one issued 19 hours ago is not.
            return nowMillis() - issuedAtMillis >= PROACTIVE_REFRESH_AGE_MS
        }

        companion object {
            val PROACTIVE_REFRESH_AGE_MS = TimeUnit.HOURS.toMillis(20)

            /**
             * SimpleDateFormat is not thread-safe, so each IO thread gets its own instance; it
             * parses in the device's default locale and time zone.
             */
            val TOKEN_TIME_FORMAT: ThreadLocal<SimpleDateFormat> =
                object : ThreadLocal<SimpleDateFormat>() {
                    override fun initialValue(): SimpleDateFormat =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                }
        }
    }
