/*
 * Keeps a section name field's states so a pending name can still be committed when the field
 * leaves composition while focused.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * dispose 될 때 [focused]가 true이면 아직 커밋되지 않은 이름을 커밋합니다.
 */
class WikiSectionNameFieldDisposeEffect(
    private val focused: MutableState<Boolean>,
    private val flag: Boolean,
    private val nameState: MutableState<String>,
    private val draftState: MutableState<String>,
    private val textState: State<(String) -> Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        val t = textState
        if (focused.value) {
            val d = draftState
            val n = nameState
            // The holders themselves go to commitName, not snapshots of their values.
            commitName(flag, n, d, t)
        }
    }
}
