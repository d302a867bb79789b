package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.MutableState

/**
 * The list goes to textState and the string to wordsState, in that order.
 */
class TranscriptionStateUpdater(
    private val textState: MutableState<Any?>,
    private val wordsState: MutableState<Any?>
) : (List<*>, String) -> Unit {
    override fun invoke(objects: List<*>, string: String) {
        textState.value = objects
        wordsState.value = string
    }
}
