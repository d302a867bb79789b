package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.websocket.UpdateGroupUserStatusRequest
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

/**
 * Mode 0 flips isDisableVideo and any other mode flips isDisableAudio. Each request carries all
 * three flags, so the unchanged ones are resent as they are.
 */
class GroupStatusToggle(
    private val context: Context,
    private val presentationState: ChatPresentationState,
    private val viewModel: MainViewModel,
    private val enabledState: MutableState<Boolean>,
    private val mode: Int
) : Function0<Unit> {
    override fun invoke() {
        when (mode) {
            0 -> {
                // The flag is set to false before the sound plays and the request goes out.
                enabledState.value = false

                // The cue is chosen from the value before the flip, so a current 1 plays ToggleOn
                // as it becomes 0.
                SemanticInterfaceSounds.play(
                    context = context,
                    cue = if (presentationState.group.isDisableVideo == 1) {
                        InterfaceSoundCue.ToggleOn
                    } else {
                        InterfaceSoundCue.ToggleOff
                    }
                )

                presentationState.group.apply {
                    // Only 1 turns into 0. Any other value, including 0, becomes 1.
                    isDisableVideo = if (isDisableVideo == 1) 0 else 1
                    viewModel.contactService.updateGroupUserStatus(
                        UpdateGroupUserStatusRequest(
                            groupCode = groupCode,
                            isDisableVideo = isDisableVideo,
                            isDisableAudio = isDisableAudio,
                            isDisableNotice = isDisableNotification
                        )
                    )
                }
            }
            else -> {
                // The flag is set to false before the sound plays and the request goes out.
                enabledState.value = false

                SemanticInterfaceSounds.play(
                    context = context,
                    cue = if (presentationState.group.isDisableAudio == 1) {
                        InterfaceSoundCue.ToggleOn
                    } else {
                        InterfaceSoundCue.ToggleOff
                    }
                )

                presentationState.group.apply {
                    // Only 1 turns into 0. Any other value becomes 1.
                    isDisableAudio = if (isDisableAudio == 1) 0 else 1
                    viewModel.contactService.updateGroupUserStatus(
                        UpdateGroupUserStatusRequest(
                            groupCode = groupCode,
                            isDisableVideo = isDisableVideo,
                            isDisableAudio = isDisableAudio,
                            isDisableNotice = isDisableNotification
                        )
                    )
                }
            }
        }
    }
}
