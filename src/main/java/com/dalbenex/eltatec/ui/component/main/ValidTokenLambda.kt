/*
 * Asks the token refresh coordinator for a valid access token, passing in the token currently held
 * in the shared socket token reference.
 */
package com.dalbenex.eltatec.ui.component.main

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ValidTokenLambda(
    private val handler: WebSocketHandler,
    private val currentSocketToken: Ref.ObjectRef<String>
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? =
        handler.mainViewModel.repository.tokenRefreshCoordinator.validAccessToken(currentSocketToken.element)
}
