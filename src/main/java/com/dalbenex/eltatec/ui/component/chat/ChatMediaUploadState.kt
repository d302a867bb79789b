package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.mutableStateMapOf

/** Holds pending chat media uploads and their progress, keyed by string id. */
class ChatMediaUploadState(
    val uploadScope: ChatScreenLambda,
) {
    /**
     * Snapshot-state map: composables reading it recompose on any entry change.
     */
    val pendingUploads = mutableStateMapOf<String, PendingChatMediaUpload>()
    val uploadProgress = mutableStateMapOf<String, Int>()
}
