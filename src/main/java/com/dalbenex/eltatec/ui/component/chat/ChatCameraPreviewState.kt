/*
 * Holds the camera preview's readiness, reveal and failure flags, all false by default.
 */
package com.dalbenex.eltatec.ui.component.chat

data class ChatCameraPreviewState(
    val isReady: Boolean = false,
    val hasRevealed: Boolean = false,
    val hasFailed: Boolean = false,
)
