/*
 * Sends composer input in one of two ways, chosen by constructor and tagged by mode. The Channel?
 * constructor (mode 1) checks a trimmed name, then creates a channel or updates a copy of the
 * given one through MainViewModel, and calls onDone only on success. The Context constructor (mode
 * 0) plays a sound and may publish the draft with a marked prefix through composerSession. It then
 * always clears the draft and launches onDone. Fields are loosely typed, so one field holds
 * different kinds of value per mode.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.eltatec.ui.component.main.screen.getMeasuredSize
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ComposerSendAction : () -> Unit {
    /**
     * 0 for the Context constructor, 1 for the Channel? constructor.
     */
    private val mode: Int
    private val subject: Any?
    private val viewModel: MainViewModel
    /**
     * A CoroutineScope in mode 0; in mode 1 a MutableState whose value is read as a String and
     * used as the channel intro.
     */
    private val scope: Any?
    private val draftText: MutableState<Any?>
    /**
     * In mode 0 its value is read as the String prefix; in mode 1 it is only written, set to true
     * when the input is rejected.
     */
    private val prefixState: MutableState<Any?>
    private val onDone: () -> Unit

    constructor(
        subject: Context,
        viewModel: MainViewModel,
        scope: CoroutineScope,
        draftText: MutableState<Any?>,
        publicSquarePrefix: MutableState<Any?>,
        onDone: () -> Unit
    ) {
        mode = 0
        this.subject = subject
        this.viewModel = viewModel
        this.scope = scope
        this.draftText = draftText
        this.prefixState = publicSquarePrefix
        this.onDone = onDone
    }

    constructor(
        subject: Channel?,
        viewModel: MainViewModel,
        onDone: () -> Unit,
        draftText: MutableState<Any?>,
        publicSquarePrefix: MutableState<Any?>,
        scope: MutableState<Any?>
    ) {
        mode = 1
        this.subject = subject
        this.viewModel = viewModel
        this.onDone = onDone
        this.draftText = draftText
        this.prefixState = publicSquarePrefix
        this.scope = scope
    }

    override fun invoke() {
        when (mode) {
            1 -> {
                val replyTarget = subject as Channel?
                val trimmed = (draftText.value as String).trim()
                // Rejects blank text and text with any code point matched by
                // EmojiCodePointPredicate. For example, "   " trims to "" and only sets the flag,
                // so nothing is created or updated.
                if (trimmed.isBlank() || trimmed.codePoints().anyMatch(EmojiCodePointPredicate())) {
                    prefixState.value = true
                    return
                }
                val imageReplyAlbumPath = (scope as MutableState<*>).value as String
                // Blank paths become null: "  " gives null, " a " gives "a".
                val normalizedAlbum = imageReplyAlbumPath.trim().takeIf { it.isNotEmpty() }
                // A null subject means there is no channel yet, so one is created; otherwise a
                // copy with the new name and intro goes to updateChannel.
                val sent = if (replyTarget == null) {
                    viewModel.createChannel(trimmed, normalizedAlbum)
                } else {
                    val replyMessage = replyTarget.copy(
                        channelName = trimmed,
                        channelIntro = normalizedAlbum
                    )
                    viewModel.updateChannel(replyMessage)
                }
                // onDone runs only when the view model call returns true.
                if (sent) onDone()
            }
            else -> {
                val context = subject as Context
                val coroutineScope = scope as CoroutineScope
                val onSquareWritingSent = onDone
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Check)
                val draftTextValue = (draftText.value as TextFieldValue).text
                // An empty draft skips publishing but still falls through to clear the field and
                // run the callback.
                if (draftTextValue != "") {
                    // Example: prefix "x" with draft "hi" gives "-weight-x-weight-hi"; an empty
                    // prefix gives just "hi".
                    val prefix = prefixState.value as String
                    // A non-empty prefix is wrapped in "-weight-" markers before the draft text
                    val text = (if (prefix != "") "-weight-" + prefix + "-weight-" else "") +
                        (draftText.value as TextFieldValue).text
                    val v = viewModel.composerSession
                    // Publishes only when tryStartSquareUpdate returns true; otherwise the text is
                    // dropped, while the draft is still cleared below.
                    if (v.tryStartSquareUpdate()) {
                        v.finishPublish(
                            v.studioService.editText(text, getMeasuredSize()),
                        )
                    }
                }
                draftText.value = TextFieldValue("")
                // onDone runs in a launched coroutine, after the draft has already been cleared.
                coroutineScope.launch {
                    onSquareWritingSent()
                }
            }
        }
    }
}
