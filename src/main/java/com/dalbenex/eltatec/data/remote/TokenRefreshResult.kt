/*
 * Three refresh outcomes: new tokens, a rejection carrying an optional server code, or a temporary
 * failure with a description.
 */
package com.dalbenex.eltatec.data.remote

import com.dalbenex.eltatec.data.model.AuthToken

/**
 * Outcome from a refresh request.
 */
internal sealed interface TokenRefreshResult {
    data class Success(
        val tokens: AuthToken,
    ) : TokenRefreshResult

    data class Rejected(
        val responseCode: Int?,
    ) : TokenRefreshResult

    data class TemporaryFailure(
        val description: String,
    ) : TokenRefreshResult
}
