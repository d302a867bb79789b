/*
 * Collects upload results for one avatar selection and turns each result into a profile update, a
 * message or a logout. Every result is first checked against model.mediaSelections using the
 * ticket. A success is checked a second time after the bitmap decodes on the IO dispatcher, so a
 * result for a replaced selection changes nothing. Failures either go to AppFeedback or set the
 * model's logout flag, and exceptions are shown as errors.
 */
package com.dalbenex.eltatec.ui.component.main

import android.graphics.Bitmap
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.AvatarUploadResult
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.MessageForwarder
import com.dalbenex.eltatec.utils.SelectedMediaFile
import com.dalbenex.eltatec.utils.decodeAvatarBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * ticket ties the upload to one selection and its account; file is the local image decoded after
 * success; onUploaded receives the uploaded URL.
 */
internal class AvatarUploadCollector(
    private val model: MainViewModel,
    private val ticket: MediaSelections.Ticket,
    private val onUploaded: (String) -> Unit,
    private val file: SelectedMediaFile,
) : FlowCollector<AvatarUploadResult> {
    override suspend fun emit(
        value: AvatarUploadResult,
    ) {
        // Results for a selection that is no longer current are ignored
        if (!model.mediaSelections.owns(ticket, ticket.context)) {
            return
        }
        when (value) {
            is AvatarUploadResult.Success -> {
                // Decoding reads the file, so it runs on the IO dispatcher; a null bitmap is
                // passed on unchanged.
                val bitmap: Bitmap? = withContext(Dispatchers.IO) { decodeAvatarBitmap(file.file) }
                // The selection may have changed while the bitmap was loading
                if (model.mediaSelections.owns(ticket, ticket.context)) {
                    model.onProfileAvatarUploaded(
                        UploadedProfileAvatar(ticket.id, ticket.context.accountCode, value.url, bitmap),
                    )
                    // Runs only after the model update, and only while the selection still
                    // matches.
                    onUploaded(value.url)
                }
            }
            is AvatarUploadResult.Fail -> {
                // Error codes are string resource ids; this one means the user has to log in again
                val errorCode = value.errorCode
                // A null code also takes this branch, so it shows a message rather than logging
                // out.
                if (errorCode == null || errorCode != 2131952950) {
                    val message = value.message
                        ?: EltaTecApplication.context.getString(value.errorCode ?: 2131953091)
                    AppFeedback.showMessage(message, MessageForwarder(MainViewModelCallback(model, 4)))
                } else {
                    // Shows no message; only the model's logout state changes.
                    model._logout.value = true
                }
            }
            is AvatarUploadResult.Error -> {
                val localizedMessage = value.exception.localizedMessage
                    ?: EltaTecApplication.context.getString(2131953091)
                AppFeedback.showError(localizedMessage)
            }
        }
    }
}
