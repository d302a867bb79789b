package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.delay

/**
 * How the chat sheet comes in and goes out: the page first, then its content, then the controls.
 * Once dismissed the sheet is revealed (what lies under it shows) and takes no more input.
 */
class ChatPresentation {
    enum class Stage { Page, Content, Complete }

    var stage by mutableStateOf(Stage.Page)
        private set
    var revealed by mutableStateOf(false)
        private set
    var leaving by mutableStateOf(false)
        private set
    private val hiddenState = mutableStateOf(false)
    val hidden: State<Boolean> get() = hiddenState

    fun dismiss() {
        revealed = true
    }

    fun isInputLocked(): Boolean = revealed

    /**
     * Runs the stages in while not revealed; once revealed, closes the remote videos, plays the
     * page out and finishes. An expanded sheet skips the page stage.
     */
    suspend fun present(expanded: Boolean, onExit: () -> Unit, onFinish: () -> Unit) {
        if (!revealed) {
            if (!expanded) delay(FcMotion.smallMovementDurationMillis.toLong())
            stage = Stage.Content
            delay(FcMotion.smallMovementDurationMillis.toLong())
            stage = Stage.Complete
        } else {
            onExit()
            leaving = true
            delay(FcMotion.smallMovementDurationMillis.toLong())
            hiddenState.value = true
            onFinish()
        }
    }
}
