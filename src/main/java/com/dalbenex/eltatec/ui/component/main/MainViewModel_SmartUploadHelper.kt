package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.SmartUploadBusinessParams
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
