/*
 * Starts an avatar upload from one picked Uri. withSelectedMediaFiles resolves the Uri into image
 * files, AvatarUploadListHandler receives the list, and AvatarUploadFileHandler sends the file.
 * The finally block releases the ticket whether the upload succeeds, fails or is cancelled.
 */
package com.dalbenex.eltatec.ui.component.main

import android.net.Uri
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.withSelectedMediaFiles
import java.util.concurrent.CancellationException

internal class AvatarUploadLauncher(
    private val uri: Uri,
    private val model: MainViewModel,
    private val ticket: MediaSelections.Ticket,
    private val onSuccess: (String) -> Unit
) {
    suspend operator fun invoke() {
        try {
            withSelectedMediaFiles(
                context = EltaTecApplication.context,
                uris = listOf(uri),
                kind = SelectedMediaKind.Image,
                block = AvatarUploadListHandler(model, ticket, onSuccess)::invoke
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops, because the broader
            // Exception catch below would otherwise swallow it.
            throw error
        } catch (error: Exception) {
            // A failure is reported only while this selection is still current, so a pick that has
            // been replaced fails silently.
            if (model.isTicketCurrent(ticket)) {
                AppFeedback.showMessage(R.string.image_pick_failed)
            }
        } finally {
            model.mediaSelections.release(ticket)
        }
    }
}
