/*
 * These are single-argument callbacks selected by kind, each casting its argument to the type that
 * kind expects. Most kinds do nothing or return a fixed false. The rest create a TextureView, set
 * offscreen compositing, hide a node from accessibility services, return a participant's uid, draw
 * a dotted divider or delete a path.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.view.TextureView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.utils.deletePath

@OptIn(ExperimentalComposeUiApi::class)
class ChatScreenLambda(val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            // The Context is the only input, and a new TextureView is created on every call.
            0 -> return { ctx: Context -> TextureView(ctx) }.invoke(p1 as Context)
            1 -> return { _: SemanticsPropertyReceiver -> }.invoke(p1 as SemanticsPropertyReceiver)
            2 -> return { layer: GraphicsLayerScope ->
                layer.compositingStrategy = CompositingStrategy.Offscreen
            }.invoke(p1 as GraphicsLayerScope)
            // invisibleToUser keeps accessibility services from reading this node.
            3 -> return { receiver: SemanticsPropertyReceiver -> receiver.invisibleToUser() }.invoke(p1 as SemanticsPropertyReceiver)
            4 -> return { _: SemanticsPropertyReceiver -> }.invoke(p1 as SemanticsPropertyReceiver)
            5 -> return { _: Boolean -> }.invoke(p1 as Boolean)
            // Kinds 6, 15 and 22 answer false whatever their argument.
            6 -> return { _: Message -> false }.invoke(p1 as Message)
            7 -> return { _: Boolean -> }.invoke(p1 as Boolean)
            8 -> return { _: Int -> }.invoke(p1 as Int)
            9 -> return { _: Message -> }.invoke(p1 as Message)
            10 -> return { participant: RemoteVideoParticipant -> participant.uid }.invoke(p1 as RemoteVideoParticipant)
            11 -> return { _: Int -> }.invoke(p1 as Int)
            12 -> return { _: UserGroupResponse -> }.invoke(p1 as UserGroupResponse)
            13 -> return { _: UnifiedContentQuote -> }.invoke(p1 as UnifiedContentQuote)
            14 -> return { _: Boolean -> }.invoke(p1 as Boolean)
            15 -> return { _: String -> false }.invoke(p1 as String)
            16 -> return { _: Long -> }.invoke(p1 as Long)
            17 -> return { _: Long -> }.invoke(p1 as Long)
            18 -> return { _: Long -> }.invoke(p1 as Long)
            19 -> return { _: Long -> }.invoke(p1 as Long)
            20 -> return { _: Long -> }.invoke(p1 as Long)
            // 水平居中的虚线分隔线
            21 -> return { drawScope: DrawScope ->
                val centerY = drawScope.size.height / 2
                // A 0.01 px dash with a round cap draws as a dot about 2 dp wide, so the line
                // appears as dots spaced 8 dp apart.
                drawScope.drawLine(
                    color = Color.White.copy(alpha = 0.3f),
                    start = Offset(0f, centerY),
                    end = Offset(drawScope.size.width, centerY),
                    strokeWidth = with(drawScope) { 2.dp.toPx() },
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.01f, with(drawScope) { 8.dp.toPx() }))
                )
            }.invoke(p1 as DrawScope)
            22 -> return { _: Offset -> false }.invoke(p1 as Offset)
            // This returns Unit whatever deletePath yields.
            23 -> return { path: String ->
                deletePath(path)
                Unit
            }.invoke(p1 as String)
            else -> return { _: Long -> }.invoke(p1 as Long)
        }
    }
}
