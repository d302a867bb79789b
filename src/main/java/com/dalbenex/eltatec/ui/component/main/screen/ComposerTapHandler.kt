package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Remember the latest press in the composer subtree, seen in the initial pass before child controls consume it.
 */
internal class ComposerTapHandler(
    private val lastComposerTap: MutableState<Offset?>,
) : PointerInputEventHandler {
    /**
     * trackComposerTap loops forever, so this block only ends when pointer input is cancelled or
     * restarted.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            trackComposerTap(lastComposerTap)
        }
    }
}
