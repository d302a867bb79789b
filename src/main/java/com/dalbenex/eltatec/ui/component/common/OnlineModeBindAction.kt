/*
 * Runs one avatar-menu action chosen by `mode`, and every mode first closes the menu by setting
 * `state` to false. Mode 0 opens the user's profile and first collapses the front layer when its
 * sign is 1. Modes 1 and 2 both pass the code to `handleUserAction`. For any other mode, a binding
 * request is sent only when the online-mode manager reports a connection and the peer is not the
 * one already bound.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.OnlineModeBindingRequestPayload
import com.dalbenex.eltatec.data.model.websocket.OnlineModePendingOperation
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/**
 * 아바타 메뉴 액션. 마지막 모드는 상대 코드로 온라인 모드 연결 요청을 보내고,
 * 연결되지 않았거나 전송에 실패하면 안내 메시지를 띄운다.
 */
internal class OnlineModeBindAction(
    private val model: MainViewModel,
    private val userCode: String,
    private val state: MutableState<Boolean>,
    private val mode: Int,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (mode) {
            0 -> {
                state.value = false
                if (model.frontLayerContentSign == 1) {
                    model.setFrontLayerCollapsed(true)
                }
                model.openUserProfile(userCode)
            }
            1 -> {
                state.value = false
                model.handleUserAction(userCode)
            }
            2 -> {
                state.value = false
                model.handleUserAction(userCode)
            }
            else -> {
                state.value = false
                // The code is normalised before use, so "user:ab12 " becomes "ab12".
                val peerCode = userCode.removePrefix("user:").trim()
                val manager = model.onlineModeManager
                val mutableState = manager.mutableState
                val value = mutableState.value
                var sent = true
                if (value.isConnected && peerCode.isNotBlank()) {
                    // A peer that is already bound sends nothing and leaves `sent` true, so no
                    // message appears.
                    if (value.binding?.peerUserCode != peerCode) {
                        sent = EltaTecApplication.webSocketClient.sendEvent(
                            OnlineModeBindingRequestPayload(peerCode),
                            "online_mode_binding_request",
                            true,
                        )
                        // The pending operation is recorded only after a successful send, by
                        // replacing the whole state value with a copy so that observers see the
                        // change.
                        if (sent) {
                            mutableState.value = value.copy(pendingOperations = value.pendingOperations + OnlineModePendingOperation.Initiating(peerCode))
                        }
                    }
                } else {
                    // A missing connection or a blank peer code counts as a failed send and shows
                    // the message.
                    sent = false
                }
                if (!sent) {
                    val string = EltaTecApplication.context.getString(2131952848)
                    model.showMessage(string)
                }
            }
        }
    }
}
