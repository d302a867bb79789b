/*
 * Returns a fixed result for the kind it was built with. The results are a list key taken from the
 * item in the second argument (user code, group code, step id or timeline row id), a medium spring
 * spec or a snap spec for animations, consumption of a pointer change, Unit, or an empty zero-size
 * layout.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.snap
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.IntSize
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.theme.FcMotion

/**
 * For the key kinds the item comes in as the second argument, and the first argument is ignored.
 */
class MainScreenKeyMapper(val kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? =
        when (kind) {
            0 -> (second as AnimatedEventParticipant).user.userCode
            1 -> FcMotion.springSpecWithDefaults<Any?>(FcMotion.Movement.Medium)
            2 -> (second as User).userCode
            3 -> (second as UserGroupResponse).groupCode
            // Kinds 4 and 5 consume the pointer change so other handlers see it as already used,
            // and both return Unit.
            4 -> {
                val change = first as PointerInputChange
                change.consume()
            }
            5 -> {
                val change = first as PointerInputChange
                change.consume()
            }
            6 -> snap<IntSize>()
            7 -> (second as StepDetail).stepId
            8 -> (second as TimelineDisplayRow).row.id
            9 -> Unit
            else -> (first as SubcomposeMeasureScope).layout(0, 0) {}
        }
}
