/*
 * Takes media picked for the post composer, checks that the picker's ticket still belongs to the
 * live presentation, and claims the composer slot. It then prepares the files and either starts an
 * upload or keeps them as pending files with a connection error. A ticket is tied to a
 * MediaSelectionContext built from the signed-in account, the target and an owner string made from
 * presentation generations and pages, so isTicketCurrent rebuilds that context to notice when the
 * screen has moved on. acceptComposerMedia and clearComposerMedia share the mediaSelections
 * registry, contentUpload and the uploading, uploadError and uploadStatusText fields.
 */
package com.dalbenex.eltatec.ui.component.main

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.SmartUploadBusinessParams
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.eltatec.ui.component.main.screen.getMeasuredSize
import com.dalbenex.eltatec.utils.withSelectedMediaFiles
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Every exit past the first check releases the ticket, either right away or in the finally block
 * inside the coroutine. The upload fields are set before launching so a preparing status shows
 * while files are processed.
 */
internal fun MainViewModel.acceptComposerMedia(
    ticket: MediaSelections.Ticket?,
    uris: List<Uri>,
) {
    // A ticket that already owns its own context while the composer slot is active returns here
    // without being released, so that selection stays as it is.
    if (ticket == null ||
        mediaSelections.owns(ticket, ticket.context) && mediaSelections.isActive(MediaSelectionTarget.Composer)
    ) {
        return
    }
    // Nothing was picked, so the ticket is freed and the upload fields are left untouched.
    if (uris.isEmpty()) {
        mediaSelections.release(ticket)
        return
    }
    // The slot is claimed against a freshly built Composer context, so a ticket from an older
    // composer generation or another page fails here; with scheduleRelease false, release is done
    // explicitly on every path below.
    if (frontLayer.isInteractionLocked() || composerSession.isSquareComposerUpdating() ||
        composerSession.isContentPublishWaiting() ||
        !mediaSelections.tryAcquire(
            ticket = ticket,
            context = buildMediaSelectionContext(
                target = MediaSelectionTarget.Composer,
                kind = ticket.context.kind,
            ),
            scheduleRelease = false,
        )
    ) {
        mediaSelections.release(ticket)
        return
    }

    val isVideo = ticket.context.kind == SelectedMediaKind.Video
    val appContext = EltaTecApplication.context
    uploading = true
    uploadContainsVideo = isVideo
    uploadStatusText = appContext.getString(
        if (isVideo) R.string.upload_status_preparing_video else R.string.upload_status_preparing_image
    )

    viewModelScope.launch {
        // The presentation may change before the coroutine runs; state is reset only if this
        // ticket still holds its slot, so another selection's progress is not cleared.
        if (!isTicketCurrent(ticket)) {
            if (mediaSelections.owns(ticket, ticket.context)) resetUploadState()
            mediaSelections.release(ticket)
            return@launch
        }

        contentUpload.runPrepareMedia {
            // Set once the files reach the pending list or the upload service; the finally block
            // resets upload state only while this stays false.
            var handedOff = false
            try {
                withSelectedMediaFiles(
                    context = appContext,
                    uris = uris,
                    kind = ticket.context.kind,
                ) { preparedMedia ->
                    if (!isTicketCurrent(ticket)) return@withSelectedMediaFiles false
                    val compressedFiles = preparedMedia.map { it.file }
                    when {
                        // Preparation yielded no files: a failure toast is shown and false is
                        // returned, and handedOff stays false.
                        compressedFiles.isEmpty() -> {
                            resetUploadState()
                            showToast(
                                if (isVideo) R.string.app_upload_failed_video
                                else R.string.app_upload_failed_image
                            )
                            false
                        }
                        // Without an active upload connection the files are kept as pending and
                        // the connection error is shown, so they are not lost; uploading is
                        // cleared but the files count as handed off.
                        !isUploadActive() -> {
                            setPendingFiles(compressedFiles)
                            uploading = false
                            uploadError = appContext.getString(R.string.error_upload_connection)
                            uploadStatusText = uploadError.orEmpty()
                            showToast(R.string.error_upload_connection)
                            handedOff = true
                            true
                        }
                        else -> {
                            if (compressedFiles.isNotEmpty()) {
                                setPendingFiles(compressedFiles)
                                contentUpload.reset()
                                prepareUpload()
                                val measuredSize = getMeasuredSize()
                                val uploadStarted = smartUploadService.startUpload(
                                    fileObjects = compressedFiles,
                                    params = measuredSize?.let { SmartUploadBusinessParams(it) },
                                )
                                // A failed start cancels without resetting state, so the pending
                                // files and the error text stay visible.
                                if (!uploadStarted) {
                                    contentUpload.cancelUpload(resetState = false)
                                    uploading = false
                                    uploadError = EltaTecApplication.context.getString(
                                        R.string.error_upload_connection
                                    )
                                    uploadStatusText = uploadError.orEmpty()
                                    showToast(R.string.error_upload_connection)
                                }
                            }
                            handedOff = true
                            true
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of ending in the
                // failure toast below; finally still runs and releases the ticket.
                throw cancelled
            } catch (_: Exception) {
                // The failure toast appears only while the ticket is current, so a stale selection
                // fails silently.
                if (isTicketCurrent(ticket)) {
                    showToast(if (isVideo) R.string.app_upload_failed_video else R.string.app_upload_failed_image)
                }
            } finally {
                // Release always happens, even after a hand-off, because the prepared files no
                // longer need the ticket.
                if (!handedOff && mediaSelections.owns(ticket, ticket.context)) resetUploadState()
                mediaSelections.release(ticket)
            }
        }
    }
}

internal fun MainViewModel.clearComposerMedia() {
    // Read before the composer entry is removed, so the reset below depends on whether a selection
    // was active when the call was made.
    val activeComposerSelection = mediaSelections.isActive(MediaSelectionTarget.Composer)
    mediaSelections.selections.remove(MediaSelectionTarget.Composer)
    // Stops and forgets any media preparation job still held by contentUpload.
    contentUpload.prepareJob?.cancel()
    contentUpload.prepareJob = null
    if (activeComposerSelection) resetUploadState()
}

internal fun MainViewModel.isTicketCurrent(ticket: MediaSelections.Ticket?): Boolean {
    // The context is rebuilt from live state, so a change of account, page or presentation
    // generation gives a different context or null, and the ticket stops counting as current.
    return ticket != null && mediaSelections.owns(
        ticket,
        buildMediaSelectionContext(ticket.context.target, ticket.context.kind),
    )
}

/** Snapshot the generation and stable identity of the presentation that owns the picker. */
internal fun MainViewModel.buildMediaSelectionContext(
    target: MediaSelectionTarget,
    kind: SelectedMediaKind,
): MediaSelectionContext? {
    // Without a signed-in account no context is built, so a picker for any target has nothing to
    // bind to.
    if (observableUser.id <= 0 || observableUser.userCode.isBlank()) return null
    val linkedPresentationId = when (target) {
        MediaSelectionTarget.Avatar -> "avatar"
        MediaSelectionTarget.Card -> {
            // Card pickers are valid only outside the chat layer, on the SearchID page, and while
            // the find-people presentation is not closing; its generation is the owner, so
            // reopening it makes older tickets stale.
            if (frontLayerContentSign == 1 ||
                activityPanelPage != ActivityPanelPage.SearchID ||
                findPeople.presentation.closing
            ) return null
            findPeople.generation.toString()
        }
        MediaSelectionTarget.Composer -> {
            // Composer pickers need the Create or ComposePlanetPost page; the owner joins the
            // session generation and the page, so switching pages between these two also makes
            // older tickets stale.
            if (frontLayerContentSign == 1 ||
                activityPanelPage !in listOf(
                    ActivityPanelPage.Create,
                    ActivityPanelPage.ComposePlanetPost,
                )
            ) return null
            "$composerSessionGeneration:$activityPanelPage"
        }
        MediaSelectionTarget.Chat -> {
            // Chat pickers need front layer 1 and a non-blank contact code, where type 1 means a
            // group: generation 2 with group code G gives the owner "2:group:G", and a user chat
            // with code U gives "2:user:U".
            if (frontLayerContentSign != 1) return null
            val startChatContactCode = if (startChat.type == 1) {
                startChat.group?.groupCode.orEmpty()
            } else {
                startChat.contactUser.userCode
            }
            if (startChatContactCode.isBlank()) return null
            "$chatPresentationGeneration:${if (startChat.type == 1) "group" else "user"}:$startChatContactCode"
        }
    }
    return MediaSelectionContext(
        target = target,
        accountId = observableUser.id,
        accountCode = observableUser.userCode,
        owner = linkedPresentationId,
        kind = kind,
    )
}

/** The slot a picker binds its ticket to: the live selection context of [target]. */
internal fun mediaSelectionSlot(model: MainViewModel, target: MediaSelectionTarget, kind: SelectedMediaKind): MediaSelectionContext? =
    model.buildMediaSelectionContext(target, kind)
