package com.dalbenex.eltatec.data.remote

import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Refreshes the bearer token of a request that failed authentication and retries it once.
 *
 * No retry is made when the request carried no bearer token or when the refresh yields no token,
 * a blank token or the same token that already failed.
 */
internal class BearerRefreshAuthenticator(
    private val refreshCredential: (previousBearerToken: String) -> String?
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        var priorResponseCount = 1
        var priorResponse = response.priorResponse
        while (priorResponse != null) {
            priorResponseCount += 1
            priorResponse = priorResponse.priorResponse
        }
        if (priorResponseCount >= 2) return null

        val failedBearerToken = response.request.header(AUTHORIZATION_HEADER)
            ?.takeIf { it.startsWith(BEARER_PREFIX_WITH_SPACE, ignoreCase = true) }
            ?.substring(BEARER_PREFIX_WITH_SPACE.length)
            ?.trim()
            ?.takeUnless { it.isBlank() }
            ?: return null

        val refreshedBearerToken = try {
            refreshCredential(failedBearerToken)
        } catch (cancellation: CancellationException) {
            throw IOException("Credential refresh was cancelled", cancellation)
        }
            ?.takeIf { it.isNotBlank() && it != failedBearerToken }
            ?: return null

        // Keep the rest of the original request and replace only the Authorization header.
        return response.request.newBuilder()
            .header(AUTHORIZATION_HEADER, "$BEARER_PREFIX_WITH_SPACE$refreshedBearerToken")
            .build()
    }

    companion object {
        private const val AUTHORIZATION_HEADER = "Authorization"
        private const val BEARER_PREFIX_WITH_SPACE = "bearer "
    }
}
