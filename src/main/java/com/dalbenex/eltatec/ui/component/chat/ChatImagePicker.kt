/*
 * Works as a no-argument callback that starts a chat image pick, first recording a selection
 * ticket id in pendingImageId so the later picker result can be matched to it.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.buildMediaSelectionContext

class ChatImagePicker(
    val chatViewModel: ChatViewModel,
    val presentation: ChatPresentation,
    val mainViewModel: MainViewModel,
    val ownerId: String,
    val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    val pendingImageId: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        if (chatViewModel.isUploadingMedia || presentation.isInputLocked() || mainViewModel.mediaSelections.isFull(MediaSelectionTarget.Chat)) return
        // takeIf turns a context whose owner differs from ownerId into null; whenever no ticket id
        // results, nothing is stored and the picker is not launched.
        mainViewModel.mediaSelections.requestTicket(mainViewModel.buildMediaSelectionContext(MediaSelectionTarget.Chat, SelectedMediaKind.Image)?.takeIf { it.owner == ownerId })?.id?.let { id -> pendingImageId.value = id; imagePicker.launch("image/*") }
    }
}
