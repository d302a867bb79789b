/*
 * Runs one of five no-argument chat and main-screen actions, chosen by mode, over four untyped
 * slots that each branch casts to its own types. The secondary constructors fix the slot types for
 * modes 1, 2 and 4. Modes 0 and 3 can only be built through the primary constructor, so the caller
 * must pass matching types or the casts in invoke throw ClassCastException. Each branch that
 * receives a MutableState<Boolean> sets it to false before anything else, so the flag is reset
 * even when the work returns early.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.websocket.SquareContentQuery
import com.dalbenex.eltatec.data.model.websocket.UserContactManagementRequest
import com.dalbenex.eltatec.ui.component.common.voice.downloadLanguage
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.eltatec.ui.component.main.screen.MainScreen
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.deletePath
import com.dalbenex.eltatec.utils.performHaptic
import okhttp3.MultipartBody

/**
 * The slots mean different things per mode: primary is a view model or a dismiss action, and
 * extra, key and state carry that mode's arguments.
 */
class ChatActionHandler(
    private val primary: Any?,
    private val extra: Any?,
    private val key: Any?,
    private val state: Any?,
    private val mode: Int
) : Function0<Unit> {

    /**
     * Mode 1: key is the conversation key, state is the sending flag and extra starts the upload,
     * returning whether it took the files.
     */
    constructor(
        primary: ChatViewModel,
        key: String,
        state: MutableState<Boolean>,
        extra: (String, List<MultipartBody.Part>, List<String>) -> Boolean
    ) : this(
        primary = primary,
        extra = extra,
        key = key,
        state = state,
        mode = 1
    )

    /**
     * Mode 2: key is the user code of the contact to delete, and extra is the context used for the
     * haptic.
     */
    constructor(
        primary: MainViewModel,
        key: String,
        extra: android.content.Context,
        state: MutableState<Boolean>
    ) : this(
        primary = primary,
        extra = extra,
        key = key,
        state = state,
        mode = 2
    )

    /**
     * Mode 4: extra is the current screen and may be null, key applies a new screen, and state is
     * the action run when there is no screen.
     */
    constructor(
        extra: MainScreen?,
        key: (MainScreen) -> Unit,
        primary: MainViewModel,
        state: Function0<Unit>
    ) : this(
        primary = primary,
        extra = extra,
        key = key,
        state = state,
        mode = 4
    )

    override fun invoke() {
        when (mode) {
            0 -> {
                val viewModel = primary as MainViewModel
                val presentation = extra as ChatPresentationState
                val role = key as String
                val sheet = state as MutableState<Boolean>

                sheet.value = false
                // group!! throws NullPointerException when the presentation has no group, after
                // the sheet has already been closed.
                viewModel.contactService.updateGroupRole(
                    presentation.group!!.groupCode,
                    role
                )
            }
            1 -> {
                val viewModel = primary as ChatViewModel
                val conversationKey = key as String
                val sending = state as MutableState<Boolean>
                val startUpload = extra as (String, List<MultipartBody.Part>, List<String>) -> Boolean

                // Cleared first so the flag is reset on every early return below.
                sending.value = false

                val pendingUpload =
                    viewModel.mediaUploads.pendingUploads[conversationKey] ?: return

                // Stops on an empty file list, and does nothing while an upload is already
                // running.
                if (pendingUpload.files.isEmpty() || viewModel.isUploadingMedia) return

                val didStartUpload = startUpload(
                    conversationKey,
                    pendingUpload.files,
                    pendingUpload.tempPaths
                )

                // When the starter declines the files, their temp files are removed here. distinct
                // stops a path that is listed twice from being deleted twice: for paths [a, b, a],
                // only a and then b are deleted.
                if (!didStartUpload) {
                    pendingUpload.tempPaths.distinct().forEach { path ->
                        deletePath(path)
                    }
                }
            }
            2 -> {
                val viewModel = primary as MainViewModel
                val userCode = key as String
                val context = extra as android.content.Context
                val retrying = state as MutableState<Boolean>

                retrying.value = false
                // Sends a delete request for the contact, then plays an error haptic.
                viewModel.manageUserContact(UserContactManagementRequest("delete", userCode = userCode))
                performHaptic(context, FcHapticFeedback.Error)
            }
            3 -> {
                val dismissMenu = primary as Function0<Unit>
                val context = extra as android.content.Context
                val message = key as String
                val showToast = state as (String) -> Unit

                // The menu is dismissed before the download starts, and showToast is passed on to
                // downloadLanguage.
                dismissMenu()
                downloadLanguage(context, message, showToast)
            }
            else -> {
                val screen = extra as MainScreen?
                val applyScreen = key as (MainScreen) -> Unit
                val viewModel = primary as MainViewModel
                val clearOrMinimize = state as Function0<Unit>

                // With no current screen the fallback action runs. Otherwise the view returns to
                // Home and loads up to 100 square contents in the pending relation state.
                if (screen == null) {
                    clearOrMinimize()
                } else {
                    applyScreen(MainScreen.Home)
                    viewModel.squareService.loadContents(
                        SquareContentQuery(relationState = "pending", count = 100),
                        false
                    )
                }
            }
        }
    }
}
