package com.dalbenex.eltatec.data.remote

/**
 * The backend token refresh call.
 */
internal interface TokenRefreshCall {
    fun refresh(refreshToken: String, deviceId: String): TokenRefreshResult
}
