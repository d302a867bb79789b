/*
 * Reveals the camera preview after a 350 ms delay, only if shown, ready and not yet revealed.
 */
package com.dalbenex.eltatec.ui.component.chat

import kotlinx.coroutines.delay

internal suspend fun revealCameraPreview(
    showPreview: Boolean,
    previewState: ChatCameraPreviewState,
    chatViewModel: ChatViewModel
) {
    if (!showPreview || !previewState.isReady || previewState.hasRevealed) return
    delay(350)
    chatViewModel.revealCameraPreview()
}
