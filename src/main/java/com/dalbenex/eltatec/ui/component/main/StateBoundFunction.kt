/*
 * Callback bound to a Compose State, with its use chosen by kind and the state read afresh on
 * every call. Kind 0 treats the value as a drag-and-drop event and accepts it only when the state
 * holds true and the event carries the square-post MIME type. Any other kind sets a graphics
 * layer's rotationZ from the state's number.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.State
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.mimeTypes
import androidx.compose.ui.graphics.GraphicsLayerScope

class StateBoundFunction(
    private val kind: Int,
    private val state: State<*>
) : Function1<Any, Any> {
    override fun invoke(value: Any): Any =
        when (kind) {
            0 -> {
                val event = value as DragAndDropEvent
                state.value as Boolean &&
                    event.mimeTypes().contains("application/vnd.com.pkf.eltatec.square-post")
            }
            else -> {
                val scope = value as GraphicsLayerScope
                scope.rotationZ = (state.value as Number).toFloat()
                Unit
            }
        }
}
