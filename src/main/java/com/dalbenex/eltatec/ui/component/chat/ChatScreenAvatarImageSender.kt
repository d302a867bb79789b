/*
 * Turns chosen media files into multipart "files" parts and passes them, with the ticket owner and
 * the files' absolute paths, to the current sendImagesNow callback. It returns that callback's
 * result, or false when a check stops it first.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.net.Uri

import androidx.compose.runtime.State

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelections
import com.dalbenex.eltatec.ui.component.main.isTicketCurrent
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.SelectedMediaFile

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

private suspend fun sendAvatarImages(
    mainViewModel: MainViewModel,
    ticket: MediaSelections.Ticket,
    presentation: ChatPresentation,
    chatViewModel: ChatViewModel,
    uris: List<Uri>,
    sendImagesNow: State<(String, List<MultipartBody.Part>, List<String>) -> Boolean>,
    rawFiles: List<SelectedMediaFile>
): Boolean {
    // A ticket that fails the current-ticket check ends the send quietly, with no error shown.
    if (!mainViewModel.isTicketCurrent(ticket)) return false
    if (presentation.isInputLocked() || chatViewModel.isUploadingMedia) return false
    if (rawFiles.isEmpty()) {
        AppFeedback.showError(R.string.file_no_choose)
        return false
    }
    // A partial result still sends. For example, 3 URIs and 2 files gives a warning and 2 parts.
    if (rawFiles.size < uris.size) {
        AppFeedback.showWarning(R.string.avatar_partial_choose)
    }
    val parts = rawFiles.map { s ->
        val mt = s.mimeType?.toMediaTypeOrNull()
        MultipartBody.Part.createFormData(
            "files",
            s.file.name,
            s.file.asRequestBody(mt)
        )
    }
    // The paths list is built in the same order as parts, so each path lines up with its part.
    return sendImagesNow.value(
        ticket.context.owner,
        parts,
        rawFiles.map { it.file.absolutePath }
    )
}
