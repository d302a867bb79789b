/*
 * Serves the chat input in three roles chosen by `kind`. Kinds 0 and 1 submit the text held in
 * `state`. Kind 2 is the field's value-change handler and turns a lone typed newline into a
 * submit. Any other kind receives picked image URIs, checks the pending media-selection ticket
 * stored in `state`, and sends the images. The constructors load the shared fields differently per
 * role: `primary` and `secondary` are two callbacks for the text kinds, but the `ChatPresentation`
 * and a Context for the image kind.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.data.model.Message
import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.ui.component.main.ChatFileSender
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.mediaSelectionSlot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatInputHandler private constructor(
    @JvmField val kind: Int,
    @JvmField val viewModel: ChatViewModel,
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?,
    @JvmField val mainViewModel: MainViewModel,
    @JvmField val focusManager: Any?,
    @JvmField val state: MutableState<*>,
) : (Any?) -> Unit {
    /**
     * Always builds kind 2, the value-change handler.
     */
    constructor(
        state: MutableState<*>,
        focusManager: FocusManager,
        viewModel: ChatViewModel,
        mainViewModel: MainViewModel,
        presentationContent: Function1<*, *>,
        onAgreeTerms: Function1<*, *>,
    ) : this(2, viewModel, presentationContent, onAgreeTerms, mainViewModel, focusManager, state)

    /**
     * The caller picks the kind, with the same field layout as the value-change handler.
     */
    constructor(
        viewModel: ChatViewModel,
        presentationContent: Function1<*, *>,
        onAgreeTerms: Function1<*, *>,
        mainViewModel: MainViewModel,
        focusManager: FocusManager,
        state: MutableState<*>,
        kind: Int,
    ) : this(kind, viewModel, presentationContent, onAgreeTerms, mainViewModel, focusManager, state)

    /**
     * Builds kind 3. `sheetState` lands in the `focusManager` field, which the image path never
     * reads.
     */
    constructor(
        mainViewModel: MainViewModel,
        presentation: ChatPresentation,
        viewModel: ChatViewModel,
        state: MutableState<*>,
        context: Context,
        sheetState: State<*>,
    ) : this(3, viewModel, presentation, context, mainViewModel, sheetState, state)

    override fun invoke(p1: Any?) {
        when (kind) {
            0, 1 -> {
                // `primary` is cast to a String predicate and `secondary` to a Message predicate
                // before both reach the submit.
                submitInputFromState(state as MutableState<TextFieldValue>, focusManager as FocusManager, viewModel, mainViewModel, primary as (String) -> Boolean, secondary as (Message) -> Boolean)
            }
            2 -> {
                val newValue = p1 as TextFieldValue
                val textState = state as MutableState<TextFieldValue>
                val oldValue = textState.value
                // A single newline typed outside IME composition submits the text without that newline.
                val imeCommittedText = if (oldValue.composition != null || newValue.composition != null) {
                    null
                } else {
                    val oldText = oldValue.text
                    val newText = newValue.text
                    // The change is found by trimming the common prefix and suffix. Old "hi" to
                    // new "hi\n" gives prefix 2, suffix 0 and insert "\n", so "hi" is submitted.
                    // Old "ab" to "a\nb" gives prefix 1, suffix 1 and also submits "ab". Pastes,
                    // deletions and multi-character inserts give null.
                    var prefixLength = 0
                    val maxPrefix = minOf(oldText.length, newText.length)
                    while (prefixLength < maxPrefix && oldText[prefixLength] == newText[prefixLength]) {
                        prefixLength++
                    }
                    var suffixLength = 0
                    // The suffix is capped by what remains after the prefix in both strings, so
                    // the two never overlap. Old "aa" to "aaa" gives prefix 2, suffix 0 and insert
                    // "a".
                    while (suffixLength < oldText.length - prefixLength && suffixLength < newText.length - prefixLength && oldText[oldText.lastIndex - suffixLength] == newText[newText.lastIndex - suffixLength]) {
                        suffixLength++
                    }
                    val insertedText = newText.substring(prefixLength, newText.length - suffixLength)
                    insertedText.takeIf { it == "\n" }?.let {
                        // `trim` also strips leading and trailing whitespace from the rest of the
                        // text.
                        newText.replaceRange(prefixLength, prefixLength + it.length, "")
                            .trim()
                    }
                }
                val viewModelNonNull = viewModel
                if (imeCommittedText != null) {
                    // The field takes the text without the newline, then sends it as Enter would, but keeps
                    // its focus: a blur inside its own change would hand its copy ("text\n") back to it.
                    textState.value = TextFieldValue(imeCommittedText)
                    // `KeepFocus` stands in for the real focus manager during this submit.
                    submitInputFromState(textState, KeepFocus, viewModelNonNull, mainViewModel, primary as (String) -> Boolean, secondary as (Message) -> Boolean)
                } else if (newValue.text.isEmpty()) {
                    // Emptying the field also throws away any voice draft.
                    viewModelNonNull.discardVoiceDraft()
                    textState.value = newValue
                } else {
                    textState.value = newValue
                }
            }
            else -> {
                val uris = p1 as List<Uri>
                val ticketState = state as MutableState<String>
                // The ticket is taken and the state cleared before any check, so an early return
                // still leaves the ticket consumed. A null ticket means no pick is pending here,
                // and the URIs are dropped.
                val ticket = mainViewModel.mediaSelections.takeTicket(ticketState.value)
                ticketState.value = ""
                if (ticket == null) return
                // The checks short-circuit, so `bindSlot` runs only if the list is non-empty,
                // input is unlocked and no upload is running. Every refusal releases the ticket.
                if (uris.isEmpty() || (primary as ChatPresentation).isInputLocked() || viewModel.isUploadingMedia ||
                    !mainViewModel.mediaSelections.bindSlot(ticket, mediaSelectionSlot(mainViewModel, MediaSelectionTarget.Chat, SelectedMediaKind.Image), false)
                ) {
                    mainViewModel.mediaSelections.releaseTicket(ticket)
                    return
                }
                // sendImages copies, uploads and sends the picks itself, so the slot is let go here.
                mainViewModel.mediaSelections.releaseTicket(ticket)
                // `secondary` is cast to both Context and `MainActivity`, so kind 3 needs an
                // activity here.
                viewModel.sendImages(secondary as Context, uris, mainViewModel, ChatFileSender(secondary as MainActivity))
            }
        }
    }
}

/**
 * A focus manager whose `clearFocus` does nothing and whose `moveFocus` reports that focus did not
 * move.
 */
private object KeepFocus : FocusManager {
    override fun clearFocus(force: Boolean) = Unit
    override fun moveFocus(focusDirection: FocusDirection) = false
}
