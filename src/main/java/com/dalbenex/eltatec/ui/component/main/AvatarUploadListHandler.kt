/*
 * Receives the files resolved from the picked Uri and uploads only the first one. An empty list
 * shows the image-pick failure message instead.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.SelectedMediaFile
import com.dalbenex.eltatec.utils.uploadAvatarFile

internal class AvatarUploadListHandler(
    private val model: MainViewModel,
    private val ticket: MediaSelections.Ticket,
    private val onSuccess: (String) -> Unit
) {
    suspend operator fun invoke(selectedFiles: List<SelectedMediaFile>): Boolean {
        // A stale ticket returns before any message or upload.
        if (!model.isTicketCurrent(ticket)) return false
        val file = selectedFiles.firstOrNull()
        if (file == null) {
            AppFeedback.showMessage(R.string.image_pick_failed)
        } else {
            uploadAvatarFile(
                file = file,
                onUpload = AvatarUploadFileHandler(model, ticket, onSuccess)::invoke
            )
        }
        // Returns false on every path, and the value goes back to withSelectedMediaFiles.
        return false
    }
}
