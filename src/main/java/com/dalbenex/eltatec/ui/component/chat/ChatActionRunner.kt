/*
 * Runs one of nine small UI actions, chosen by mode, using a target slot and an argument slot that
 * each branch casts to its own types. Only mode 5 has a typed constructor. Every other mode has to
 * be built through the primary constructor with matching types, or its casts throw. Modes 3, 4 and
 * 6 clear focus first, then reset the text, dismiss the presentation or reset the chat.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.ui.component.main.MainViewModel

class ChatActionRunner(
    private val target: Any?,
    private val argument: Any?,
    private val mode: Int
) : Function0<Unit> {

    /**
     * Mode 5: runs argument first, then calls target with 0.
     */
    constructor(
        argument: Function0<Unit>,
        target: Function1<Int, Unit>
    ) : this(
        target = target,
        argument = argument,
        mode = 5
    )

    override fun invoke() {
        when (mode) {
            0 -> {
                val callback = target as Function1<Int, Unit>
                val showSettings = argument as MutableState<Boolean>

                // The settings flag is closed before the callback is called with 0.
                showSettings.value = false
                callback(0)
            }
            1 -> {
                val collapse = target as ChatBottomPanelCollapse
                val collapsedState = argument as MutableState<Boolean>
                // Copies the collapse flag once, so later changes need another call to reach the
                // state.
                collapsedState.value = collapse.isCollapsed
            }
            2 -> {
                val coordinator = target as ChatCoordinator
                val pending = argument as ChatDeliveryQueue.Pending
                // This local target shadows the field and holds the open conversation as a (type,
                // code) pair.
                val target = coordinator.getConversationTarget()

                // Pair equality compares both parts, so a message with a matching code but a
                // different type shows no failure message.
                if (target == (pending.payload.type to pending.payload.targetCode)) {
                    coordinator.mainViewModel.showMessage(R.string.failed_to_send_message)
                }
            }
            3 -> {
                val focusManager = target as FocusManager
                val text = argument as MutableState<TextFieldValue>

                // An empty TextFieldValue also resets the selection to the start.
                text.value = TextFieldValue()
                focusManager.clearFocus()
            }
            4 -> {
                val focusManager = target as FocusManager
                val presentation = argument as ChatPresentation
                focusManager.clearFocus()
                presentation.dismiss()
            }
            5 -> {
                val message = argument as Function0<Unit>
                val callback = target as Function1<Int, Unit>
                message.invoke()
                callback(0)
            }
            6 -> {
                val focusManager = target as FocusManager
                val viewModel = argument as MainViewModel
                focusManager.clearFocus()
                viewModel.resetChat()
            }
            7 -> {
                val menu = target as ChatImagePicker
                val showCameraMenu = argument as MutableState<Boolean>

                // The camera menu closes before the picker runs.
                showCameraMenu.value = false
                menu.invoke()
            }
            else -> {
                // Mode 8, and any higher mode, passes the quote to the callback unchanged.
                val callback = target as Function1<UnifiedContentQuote, Unit>
                val quote = argument as UnifiedContentQuote
                callback(quote)
            }
        }
    }
}
