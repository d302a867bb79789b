/*
 * Asks the token refresh coordinator to replace the rejected access token and, when the result
 * holds a non-blank token, writes it into the shared socket token reference so later steps use it.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.remote.AccessTokenResolution
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ConnectRejectedTokenLambda(
    private val handler: WebSocketHandler,
    private val rejected: String,
    private val currentSocketToken: Ref.ObjectRef<String>
) : suspend (CoroutineScope) -> AccessTokenResolution {
    override suspend fun invoke(scope: CoroutineScope): AccessTokenResolution {
        val resolution = handler.mainViewModel.repository.tokenRefreshCoordinator.refreshRejectedAccessToken(rejected)
        resolution.token?.takeIf { it.isNotBlank() }?.let { currentSocketToken.element = it }
        return resolution
    }
}
