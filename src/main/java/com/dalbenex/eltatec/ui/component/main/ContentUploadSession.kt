package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalbenex.eltatec.data.model.websocket.MediaProcessingSnapshot
import com.dalbenex.eltatec.data.websocket.service.SmartUploadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.io.File

/**
 * A null or blank active id never matches, not even a blank incoming id.
 */
fun isSameSessionId(activeSessionId: String?, incomingSessionId: String): Boolean =
    !activeSessionId.isNullOrBlank() && incomingSessionId == activeSessionId

/**
 * The composer's chunked media upload: the server session it feeds, the jobs reading chunks and
 * the processing state the server reports per session. A new generation makes every answer for an
 * earlier upload obsolete (see respondToChunk and startPreviewUpdates).
 */
class ContentUploadSession(
    val uploadService: SmartUploadService,
) {
    enum class ChunkResult { SENT, OBSOLETE, FILE_LOST, DISCONNECTED }

    /** A chunk's key, told apart by the server session it belongs to. */
    data class ChunkKey(val sessionId: String)

    var generation = 0L
        private set
    var isUploading by mutableStateOf(false)
        private set
    var activeContentUploadSessionId by mutableStateOf<String?>(null)
    var prepareJob: Job? = null
    internal val ioDispatcher = Dispatchers.IO
    internal val chunkJobs = mutableSetOf<Job>()
    internal val mediaSnapshots = mutableMapOf<String, MediaProcessingSnapshot>()
    internal val stalledIndices = mutableSetOf<Int>()
    internal val previewIndexByHash = mutableMapOf<String, Int>()

    /** The server sessions this client still holds, resubscribed after a reconnect. */
    val sessionIds = linkedSetOf<String>()

    /** A new upload starts: earlier answers become obsolete. */
    fun begin() {
        generation += 1
        isUploading = true
    }

    /** Drops what the server reported for the previous upload. */
    fun clear() {
        mediaSnapshots.clear()
        stalledIndices.clear()
        previewIndexByHash.clear()
    }

    fun reset() {
        generation += 1
        chunkJobs.toList().forEach { it.cancel() }
        chunkJobs.clear()
        clear()
    }

    /** Ends the upload; a failed one also forgets its session. */
    fun finish(success: Boolean) {
        isUploading = false
        chunkJobs.toList().forEach { it.cancel() }
        chunkJobs.clear()
        if (!success) activeContentUploadSessionId?.let(sessionIds::remove)
        activeContentUploadSessionId = null
    }

    fun cancelUpload(resetState: Boolean) {
        prepareJob?.cancel()
        prepareJob = null
        activeContentUploadSessionId?.let(::cancel)
        finish(false)
        if (resetState) reset()
    }

    fun cancel(sessionId: String) {
        uploadService.cancelUpload(sessionId)
        sessionIds.remove(sessionId)
        mediaSnapshots.remove(sessionId)
    }

    fun isIdle(): Boolean = !isUploading && activeContentUploadSessionId == null

    fun isTracking(): Boolean = isUploading && activeContentUploadSessionId != null

    /** Started but the server has not yet named the session. */
    fun isAwaitingStart(): Boolean = isUploading && activeContentUploadSessionId == null

    fun isInProgress(): Boolean = isUploading

    companion object {
        /** The picture taken to [path] is uploaded; [taken] false (the camera cancelled) uploads nothing. */
        fun uploadImage(session: ContentUploadSession, path: String, taken: Boolean): Boolean {
            if (!taken) return false
            session.begin()
            return session.uploadService.startUpload(listOf(File(path)))
        }
    }
}