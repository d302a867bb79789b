package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.SmartUploadBusinessParams
import com.dalbenex.eltatec.data.model.websocket.SmartUploadErrorData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadRequestChunkData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadResponse
import com.dalbenex.eltatec.data.model.websocket.SmartUploadSessionData
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import com.eltatec.ui.component.main.screen.getMeasuredSize

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Whether the upload tracker and the composer allow a smart upload.
 */
internal
fun MainViewModel.isReadyForSmartUpload(): Boolean =
    contentUpload.isIdle() &&
        !composerSession.contentPublishing &&
        !composerSession.isContentPublishWaiting()

/**
 * Retries the upload of the preserved content files, cancelling blocking uploads first.
 */
internal
fun MainViewModel.retryPreservedContentUpload() {
    val publishingFiles = preservedContentUploadFiles
    // A retry needs preserved files, a connection and a non-idle tracker, with no composer update
    // or publish wait running.
    if (
        publishingFiles.isEmpty() ||
        !isConnected() ||
        contentUpload.isIdle() ||
        composerSession.isSquareComposerUpdating() ||
        composerSession.isContentPublishWaiting()
    ) {
        return
    }

    // This branch only starts cancelling and returns; no upload is started on this call.
    if (blockingContentUploadSessionIds.isNotEmpty()) {
        cancellingBlockingContentUploads = true
        uploading = true
        // Cancelling any earlier recovery job keeps only one timeout running.
        contentUploadRecoveryJob?.cancel()
        // give up waiting for the cancellation after a timeout
        contentUploadRecoveryJob =
            viewModelScope.launch {
                delay(15_000L)
                cancellingBlockingContentUploads = false
                uploading = false
                uploadError =
                    EltaTecApplication.context.getString(
                        R.string.upload_cancel_timeout,
                    )
                uploadStatusText = uploadError.orEmpty()
            }
        // cancel the uploads that block the retry
        blockingContentUploadSessionIds.toList().forEach(smartUploadService::cancelUpload)

        return
    }

    uploading = true
    prepareUpload(publishingFiles)
    contentUpload.clear()
    uploadStatusText =
        EltaTecApplication.context.getString(R.string.upload_content_starting)
    refreshUploadState()

    val uploadStarted =
        smartUploadService.startUpload(
            publishingFiles,
            getMeasuredSize()?.let { SmartUploadBusinessParams(it) },
        )
    // Finishing as failed keeps the tracker and flags from staying in progress.
    if (!uploadStarted) {
        contentUpload.finish(false)
        uploading = false
        uploadError =
            EltaTecApplication.context.getString(
                R.string.upload_content_start_failed,
            )
        uploadStatusText = uploadError.orEmpty()
        showToast(R.string.upload_content_start_failed)
    }
}

/** The preserved media of the composer start uploading. */
fun MainViewModel.startSmartUpload() = prepareUpload()

/**
 * The server's side of the composer's upload: the answer to the start names the session the picked
 * files are read for, each chunk it asks for is read and sent, and the end or a failure of the
 * session ends the upload.
 */
internal fun MainViewModel.onSmartUploadEvent(event: DecodedWebSocketEvent, connectionId: Long) {
    val sessionId = event.upload?.sessionId.orEmpty()
    when (event.type) {
        "smart_upload_start" -> {
            if (event.requestId != smartUploadService.pendingStartRequestId || !contentUpload.isAwaitingStart()) return
            val session = runCatching { event.event<SmartUploadResponse<SmartUploadSessionData>>().data }.getOrNull()
            val files = smartUploadService.takePendingFiles()
            if (session == null || files == null) return endContentUpload(true).also { refreshUploadState() }
            smartUploadService.registerFiles(session.sessionId, files)
            activeContentUploadSessionId = session.sessionId
            contentUpload.sessionIds += session.sessionId
            uploadStatusText = EltaTecApplication.context.getString(R.string.upload_status_uploading)
            val generation = contentUpload.generation
            files.forEachIndexed { index, file ->
                viewModelScope.launch { contentUpload.startPreviewUpdates(file, generation, session.sessionId, index) }
            }
        }
        "smart_upload_request_chunk" -> {
            val request = event.event<SmartUploadResponse<SmartUploadRequestChunkData>>().data ?: return
            viewModelScope.launch {
                val result = contentUpload.respondToChunk(sessionId, request, ::isConnected) {
                    connectionId == EltaTecApplication.webSocketClient.connectionId
                }
                if (result == ContentUploadSession.ChunkResult.FILE_LOST) {
                    uploadError = EltaTecApplication.context.getString(R.string.upload_failed)
                    endContentUpload(true)
                    refreshUploadState()
                }
            }
        }
        "smart_upload_complete" -> {
            smartUploadService.removeSession(sessionId)
            contentUpload.sessionIds.remove(sessionId)
            if (isSameSessionId(activeContentUploadSessionId, sessionId)) {
                endContentUpload(false)
                refreshUploadState()
            }
        }
        "smart_upload_error" -> {
            val error = runCatching { event.event<SmartUploadResponse<SmartUploadErrorData>>() }.getOrNull()
            // A recoverable error (a chunk that arrived damaged) is asked for again by the server.
            if (error?.data?.isRecoverable == true || !isSameSessionId(activeContentUploadSessionId, sessionId)) return
            uploadError = error?.message?.takeIf { it.isNotBlank() } ?: EltaTecApplication.context.getString(R.string.upload_failed)
            endContentUpload(true)
            refreshUploadState()
        }
        "smart_upload_cancel" -> {
            smartUploadService.removeSession(sessionId)
            // The retry waits for the blocking uploads to be cancelled, then starts.
            if (blockingContentUploadSessionIds.remove(sessionId) && blockingContentUploadSessionIds.isEmpty() &&
                cancellingBlockingContentUploads
            ) {
                contentUploadRecoveryJob?.cancel()
                cancellingBlockingContentUploads = false
                retryPreservedContentUpload()
            }
        }
    }
}

/** After a reconnect, the uploads still running are asked for their state until none is left. */
internal fun startSmartUploadPolling(model: MainViewModel) {
    model.uploadPollingJob?.cancel()
    model.uploadPollingJob = model.viewModelScope.launch {
        while (true) {
            val sessionIds = (listOfNotNull(model.activeContentUploadSessionId) + model.blockingContentUploadSessionIds).distinct()
            if (sessionIds.isEmpty()) break
            delay(3_000L)
            sessionIds.forEach(model.smartUploadService::requestStatus)
        }
    }
}
