/*
 * Acts as one of several two-argument callbacks, chosen by caseIndex, each working on the captured
 * gesture object. The cases toggle a key in a snapshot map and join two squares' contentCode
 * values. Others add a drag amount to a FloatRef, launch an ExpansionFlightLambda in a coroutine
 * scope, or consume a pointer change and move a WikiRowDrag vertically. All casts are unchecked
 * and throw on a mismatched type.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.main.screen.ExpansionFlightLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MultiActionLambda(
    val gesture: Any?,
    val caseIndex: Int
) : Function2<Any, Any, Any> {
    override operator fun invoke(p1: Any, p2: Any): Any =
        when (caseIndex) {
            2 -> {
                gesture as SnapshotStateMap<String, Boolean>
                p1 as String
                p2 as Boolean
                // True adds the key and false removes it, so the map holds only keys currently
                // set.
                if (p2) gesture.put(p1, true) else gesture.remove(p1)
                Unit
            }
            3 -> {
                gesture as Square
                p1 as Int
                p2 as Square
                // The Int argument is ignored; the result joins the captured square's code with
                // the other square's code.
                gesture.contentCode + "" + p2.contentCode
            }
            1 -> {
                gesture as Ref.FloatRef
                p1 as PointerInputChange
                p2 as Float
                // Accumulates successive drag amounts, for example 3 then -1 leaves element 2
                // higher.
                gesture.element = p2 + gesture.element
            }
            0 -> {
                gesture as CoroutineScope
                p1 as Float
                p2 as Float
                gesture.launch { ExpansionFlightLambda(p1, p2).invoke(this) }
                Unit
            }
            else -> {
                gesture as WikiRowDrag
                p1 as PointerInputChange
                p2 as Offset
                // Consumes the change so other handlers skip it, then moves the row by the
                // vertical delta only.
                p1.consume()
                gesture.translation += p2.y
            }
        }
}
