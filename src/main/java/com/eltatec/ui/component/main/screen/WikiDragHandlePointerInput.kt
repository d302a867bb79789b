/*
 * Feeds a row handle's drags into the shared WikiRowDrag, which each row's modifier reads; end and
 * cancel both finish through wikiDragDrop.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class WikiDragHandlePointerInput(
    private val context: Context,
    private val drag: WikiRowDrag,
    private val index: State<Int>,
    private val callback: State<() -> Unit>,
    private val pointerIndex: State<Int>,
    private val onMove: State<(Int, Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each event reads index and lambdas through State, so it sees their latest values; start
        // resets the offset before the callback, and moves are consumed so other pointer handlers
        // skip them.
        detectDragGestures(
            onDragStart = { drag.start = index.value; drag.translation = 0f; callback.value() },
            onDragEnd = { wikiDragDrop(drag, context, pointerIndex, onMove) },
            onDragCancel = { wikiDragDrop(drag, context, pointerIndex, onMove) },
            onDrag = { change, dragAmount -> change.consume(); drag.translation += dragAmount.y },
        )
    }
}
