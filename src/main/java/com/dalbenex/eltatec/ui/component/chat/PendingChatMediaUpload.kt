/*
 * Holds the multipart parts queued for one chat upload, with the temp file paths that are deleted
 * if the upload is declined.
 */
package com.dalbenex.eltatec.ui.component.chat

import okhttp3.MultipartBody

data class PendingChatMediaUpload(
    val files: List<MultipartBody.Part>,
    val tempPaths: List<String>
)
