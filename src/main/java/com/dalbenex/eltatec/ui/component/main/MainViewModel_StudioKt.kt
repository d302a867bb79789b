/*
 * Handles studio websocket replies on MainViewModel for content publishing and content editing,
 * keeping the composer session, upload state, content stores and activity panel in step with the
 * server. handleStudioMessage picks a handler by message type and, if any handler throws, clears
 * the publishing flags and the pending square update. Publish replies are dropped if their result
 * id was already stored in shared preferences; otherwise they reset the publish-waiting state,
 * refresh or reset content, and finish the upload. Edit replies record the latest server editing
 * state, may be skipped under several guard rules, and then apply, cancel or route the composer.
 * collectMediaUrls lets the edit handler compare the server's media URLs with those present when
 * an upload began.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.ContentEditResponse
import com.dalbenex.eltatec.data.model.websocket.ContentPublishResponse
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import com.dalbenex.eltatec.data.websocket.service.isBareSquareKey
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.eltatec.ui.component.main.screen.getMeasuredSize
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import kotlin.text.Regex

val urlPattern = Regex("https?://[^\\s<>]+")

// Routes studio websocket responses to their handlers; failures reset the publishing state.
fun MainViewModel.handleStudioMessage(message: DecodedWebSocketEvent, type: String?) {
    try {
        // Types not listed here match no branch and are ignored.
        when (type) {
            "content_publish" -> handleContentPublishResponse(message)
            "content_edit_undo", "content_edit", "get_content_edit", "content_edit_cancel" ->
                handleContentEditResponse(message, type)
        }
    } catch (e: Exception) {
        // This catch also gets decode and cast failures from either handler, so a malformed reply
        // still clears the waiting state below.
        Log.e("StudioMessage", "Failed to handle studio message of type $type", e)
        contentPublishing = false
        contentPublishWaiting = false
        composerSession.clearSquareUpdate()
    }
}

private fun MainViewModel.handleContentPublishResponse(event: DecodedWebSocketEvent) {
    // The cast throws if the payload is not a ContentPublishResponse, which sends control to the
    // catch in handleStudioMessage.
    val response = Event(
        event.type,
        event.decodePayload<ContentPublishResponse>(object : TypeToken<ContentPublishResponse>() {}.type),
        event.requestId
    ).payload as ContentPublishResponse

    // Results that were already processed are skipped.
    val resultId = response.resultId?.takeIf(String::isNotBlank)
    if (resultId != null) {
        // Holding this lock makes the read, check and write of the stored id list one step for
        // threads in this process, so two deliveries of the same result cannot both pass.
        synchronized(ProcessedUnifiedPublishResults) {
            val prefs = EltaTecApplication.context
                .getSharedPreferences("unified_content_publish_results", Context.MODE_PRIVATE)
            // Ids are stored as one newline-joined string, and blank lines are dropped on read.
            val processedResultIds = (prefs.getString("processed_result_ids", null).orEmpty()
                .lines()
                .asSequence()
                .filter { it.isNotBlank() }
                .toMutableList())
            // This returns from the whole handler, so a repeated result changes no state at all.
            if (resultId in processedResultIds) return
            processedResultIds.add(resultId)
            // Only the newest 256 ids are kept, so adding a 257th drops the oldest. apply() writes
            // in the background.
            prefs.edit()
                .putString("processed_result_ids", processedResultIds.takeLast(256).joinToString("\n"))
                .apply()
        }
    }

    composerSession.editingStateKnown = false
    composerSession.awaitingInitialEditingMatch = false
    val wasPublishing = composerSession.isContentPublishWaiting()
    val wasEdgePlacement = squareComposerStatusTextRes == R.string.square_screen_upload_waiting
    if (wasPublishing) {
        contentPublishing = false
        contentPublishWaiting = false
        composerSession.clearSquareUpdate()
    } else if (composerSession.needsRenderMeasurement()) {
        studioService.updateRenderMeasurements(getMeasuredSize())
    }

    // On failure, a waiting publish ends its upload with true and reapplies any editing state the
    // server returned. The error is shown either way.
    if (!response.success) {
        if (wasPublishing) {
            if (contentUpload.isUploading) {
                endContentUpload(true)
                resetUploadState()
            }
            response.editing?.let { editing ->
                composerSession.applyEditState(editing, filterNonRobotContacts())
            }
        }
        return showErrorMessage(response.message)
    }

    unifiedContentService.fetchUserInfo()
    response.content?.let { publishedContent ->
        val store = unifiedContentService.store
        store.clearPendingRequests()
        store.upsertItem(publishedContent)
        lastPublishedUnifiedContent = publishedContent
        // squareMapRefreshVersion changes on each successful publish that carries content.
        lastPublishedSquareId = unifiedContentService.projectionIdForContentCode(publishedContent.contentCode)
        squareMapRefreshVersion++
    }
    // When neither the published content nor the composer has a relation type, only the bare
    // square lists are re-requested, without forcing a refresh. Otherwise unified content is reset
    // and the published item is upserted again.
    if (response.content?.relationType == null && composerRelationType == null) {
        val bareListKeys = contentService.store.lists.value.keys.filter { it.isBareSquareKey() }
        bareListKeys.forEach { key ->
            contentService.requestContentList(
                surface = key.surface,
                sign = key.sign,
                status = key.status,
                servingSize = key.servingSize,
                forceRefresh = false
            )
        }
    } else {
        resetUnifiedContent("")
        response.content?.let { publishedContent ->
            val store = unifiedContentService.store
            store.clearPendingRequests()
            store.upsertItem(publishedContent)
        }
    }
    if (!wasEdgePlacement) {
        SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Published)
    }
    // Without a waiting publish there is no upload to tear down, so only the published message is
    // shown.
    if (!wasPublishing) {
        return showResourceMessage(R.string.content_action_published, null)
    }

    endContentUpload(false)
    resetUploadState()
    if (wasEdgePlacement) {
        finishEdgePlacement(true, null)
    } else {
        composerSession.beginPublicationCompletion(response.content)
    }
}

private fun MainViewModel.handleContentEditResponse(event: DecodedWebSocketEvent, type: String?) {
    val response = Event(
        event.type,
        event.decodePayload<ContentEditResponse>(object : TypeToken<ContentEditResponse>() {}.type),
        event.requestId
    ).payload as ContentEditResponse
    if (response.success) {
        // The first get_content_edit after start is matched once against the remembered editing state.
        val shouldRestoreInitialServerContent = if (type == "get_content_edit") {
            val editing = response.editing
            if (composerSession.awaitingInitialEditingMatch) {
                composerSession.awaitingInitialEditingMatch = false
                composerSession.editingStateKnown && editing == composerSession.knownEditingState
            } else {
                false
            }
        } else {
            false
        }
        // The latest server state is recorded on every successful reply, including the matched one
        // that returns just below.
        composerSession.knownEditingState = response.editing
        composerSession.editingStateKnown = true
        // A matched restore marks the initial restore done and leaves the composer untouched.
        if (shouldRestoreInitialServerContent) {
            hasHandledInitialContentRestore = true
            return
        }
    }
    val shouldPromoteRestoredServerContent = type == "get_content_edit" &&
        response.success &&
        !hasHandledInitialContentRestore &&
        activityPanelPage == ActivityPanelPage.Start &&
        frontLayerContentSign == 0
    if (type == "get_content_edit" && response.success) {
        hasHandledInitialContentRestore = true
    }

    val pendingPublicationCompletion = composerPublicationCompletion
    // A pending publication completion skips all further handling. So does a get_content_edit with
    // no editing while an upload is live, or while authored state and a snapshot exist outside a
    // publish. So does a get_content_edit while the composer is active and already holds a
    // snapshot; a composer opened before the server's draft came takes it.
    if (
        pendingPublicationCompletion == null &&
        !(
            type == "get_content_edit" &&
                response.success &&
                response.editing == null &&
                (
                    contentUpload.isUploading ||
                        activeContentUploadSessionId != null ||
                        preservedContentUploadFiles.isNotEmpty()
                    )
            ) &&
        !(
            type == "get_content_edit" &&
                response.success &&
                response.editing == null &&
                !composerSession.isContentPublishWaiting() &&
                composerHasAuthoredState &&
                composerHasAuthoritativeEditingSnapshot
            ) &&
        !(isComposerActive() && type == "get_content_edit" && composerHasReceivedSnapshot)
    ) {
        // The pending square update survives while a publish is waiting, or when an active
        // composer just received a real editing state.
        if (!composerSession.isContentPublishWaiting() && !(isComposerActive() && response.success && response.editing != null)) {
            composerSession.clearSquareUpdate()
        }
        if (!response.success) {
            SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Error)
            return showMessage(response.message, null, 2000L)
        }

        // Tokens clear on cancel, or when an upload awaits its authoritative edit and the server's
        // media URLs differ from the initial set. For example, initial {a} against server {a, b}
        // clears them.
        val shouldClearUploadTokens = type == "content_edit_cancel" ||
            (
                contentUploadAwaitingAuthoritativeEdit && run {
                    val serverMediaUrls = response.editing?.dynamicLayout?.collectMediaUrls() ?: emptySet()
                    serverMediaUrls != contentUploadInitialMediaUrls
                }
                )
        if (contentUpload.isUploading && shouldClearUploadTokens && type != "content_edit_cancel") {
            endContentUpload(false)
            resetUploadState()
        }

        val editing = response.editing

        if (type == "content_edit_cancel") {
            endContentUpload(false)
            resetUploadState()
            clearComposer()
            pendingContentEdit = null
            composerSourceContentCode = null
            resetComposerState()
            SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Close)
            activityPanel.requestCollapse()
            return onContentEditCancelled()
        }

        // A null editing state empties the composer state, but pendingContentEdit is kept while a
        // publish is still waiting.
        if (editing == null) {
            composerSession.applyEditState(null, filterNonRobotContacts())
            if (!composerSession.isContentPublishWaiting()) pendingContentEdit = null
            return
        }

        composerSession.applyEditState(editing, filterNonRobotContacts())
        // An acknowledged content_edit ends the awaited square update even while a publish is
        // waiting.
        if (type == "content_edit" && composerSession.awaitingEditAck) {
            composerSession.clearSquareUpdate()
        }
        // Only valid content routes the panel, and not when frontLayerContentSign is 1. The planet
        // route opens ComposePlanetPost, and any other route opens Create, unless one of those
        // pages is already open.
        if (editing.hasValidContent && frontLayerContentSign != 1) {
            if (
                activityPanelPage != ActivityPanelPage.Create &&
                activityPanelPage != ActivityPanelPage.ComposePlanetPost
            ) {
                activityPanelPage = if (editing.editingRoute == "planet") {
                    ActivityPanelPage.ComposePlanetPost
                } else {
                    ActivityPanelPage.Create
                }
            }
            if (shouldPromoteRestoredServerContent) {
                activityPanel.requestExpand()
            }
        }
    }
}

// Collects the URLs of link and video descriptions in this layout and all of its children.
fun DynamicLayout.collectMediaUrls(): Set<String> {
    // Only descriptions containing a link or video tag are scanned. linkedSetOf keeps the URLs in
    // order of first appearance.
    val ownUrls = if (contentDescription.contains("<link>") || contentDescription.contains("<video>")) {
        urlPattern.findAll(contentDescription)
            .map { it.value }
            .toCollection(linkedSetOf())
    } else {
        emptySet()
    }
    // The recursion covers the whole subtree, and the union merges a URL that appears in several
    // elements into one entry.
    return ownUrls.union(childElements.flatMap { it.collectMediaUrls() })
}
