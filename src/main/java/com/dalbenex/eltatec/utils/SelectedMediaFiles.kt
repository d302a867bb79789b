/*
 * Copies the picked URIs that match the requested kind into cache files, then hands the copies to
 * a block. The copies are deleted if the block throws, if the work is cancelled, or if the block
 * returns false.
 */
package com.dalbenex.eltatec.utils

import android.content.Context
import android.net.Uri
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun withSelectedMediaFiles(
    context: Context,
    uris: List<Uri>,
    kind: SelectedMediaKind,
    block: suspend (List<SelectedMediaFile>) -> Boolean
) {
    val selectedFiles = mutableListOf<SelectedMediaFile>()
    val batchId = UUID.randomUUID().toString()
    // The copied files are deleted unless the block reports that it kept them.
    val kept = try {
        withContext(Dispatchers.IO) {
            // Each URI is handled on its own, so a failed copy only skips that entry.
            uris.forEachIndexed { index, uri ->
                ensureActive()
                try {
                    val mimeType = context.contentResolver.getType(uri)
                    // A null type is accepted; for Video, "video/mp4" passes and "image/png" is
                    // skipped.
                    val validType = mimeType == null || mimeType.startsWith(
                        if (kind == SelectedMediaKind.Video) "video/" else "image/"
                    )
                    if (validType) {
                        // Names use the URI's index, so skipped entries leave gaps, while the
                        // batch UUID keeps the names apart from other batches.
                        copyUriToCacheFile(context, uri, "$batchId-$index")
                            ?.let { selectedFiles += SelectedMediaFile(it, mimeType) }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
        }
        block(selectedFiles)
    } catch (error: Throwable) {
        // NonCancellable lets the cleanup finish even when the failure was a cancellation.
        withContext(NonCancellable + Dispatchers.IO) {
            selectedFiles.forEach { it.file.delete() }
        }
        throw error
    }
    if (!kept) {
        withContext(NonCancellable + Dispatchers.IO) {
            selectedFiles.forEach { it.file.delete() }
        }
    }
}

/** Uploads a picked avatar: [onUpload] sends [file] as it was picked. */
suspend fun uploadAvatarFile(file: SelectedMediaFile, onUpload: suspend (SelectedMediaFile) -> Unit) {
    onUpload(file)
}
