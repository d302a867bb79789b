/*
 * Provides a one-argument callback whose meaning depends on kind: it marks a semantics node
 * selected, commits an edited entry, clamps a dragged position, posts a layer-render task, or
 * builds a Rive animation view. index, first and second are captured when it is built, and value
 * is the call's argument, cast per branch. Kinds 0 to 3 return Unit, and any other kind returns
 * the new view.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Alignment
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene
import com.dalbenex.eltatec.ui.component.main.screen.characters.LayerRenderTask
import kotlin.jvm.internal.Ref

class IndexedSemanticsLambda(
    val index: Int,
    val first: Any?,
    val second: Any?,
    val kind: Int,
) : (Any?) -> Any {

    /**
     * Takes first before index; both orders fill the same fields, so they build the same object.
     */
    constructor(first: Any?, index: Int, second: Any?, kind: Int) : this(index, first, second, kind)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any {
        when (kind) {
            0 -> {
                val items = first as List<*>
                val selectedIndex = second as IntState
                val receiver = value as SemanticsPropertyReceiver
                // The entry at the selected index must be a Number, and the node counts as
                // selected when its int value equals index. Example: items [5, 7], selected index
                // 1 and index 7 give selected.
                receiver.selected = (items[selectedIndex.intValue] as Number).toInt() == index
                return Unit
            }
            1 -> {
                val entries = first as SnapshotStateList<String>
                val editing = second as MutableState<Boolean>
                val text = value as String
                // index must lie within entries; the text replaces that entry and editing ends.
                entries[index] = text
                editing.value = false
                return Unit
            }
            2 -> {
                val position = first as MutableFloatState
                val scale = second as FloatState
                val delta = value as Float
                // Example: position 3.0, delta 4 and scale 2 give 3.0 - 2.0 = 1.0, and index 3
                // allows 2.0 to 4.0, so the result is 2.0.
                val target = position.floatValue - delta / scale.floatValue
                val center = index.toFloat()
                // Keep the position within one step of the item's index
                position.floatValue = target.coerceIn(center - 1.0f, center + 1.0f)
                return Unit
            }
            3 -> {
                val scene = first as CharacterScene
                val ref = second as Ref.ObjectRef<*>
                val url = value as String
                // The task is posted to the scene's main handler, so rendering runs later on that
                // handler's thread, not inside this call.
                scene.mainHandler.post(LayerRenderTask(scene, index, ref, url))
                return Unit
            }
            else -> {
                val stateMachineName = first as String
                val alignment = second as Alignment
                val context = value as Context
                val view = RiveAnimationView(context)
                // index serves as the Rive resource, and the new view is returned to the caller.
                view.setRiveResource(index, stateMachineName = stateMachineName, alignment = alignment)
                return view
            }
        }
    }
}
