/*
 * Applies one enabled flag to whatever receiver it is given, with a construction-time kind
 * choosing the effect: a user test, layer alpha, the semantics selected flag, an edge-fade mask
 * over drawn content, or map gesture settings. Each branch casts its argument, so a receiver of
 * the wrong type throws ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import com.dalbenex.eltatec.data.model.User

internal class MainLayerModifier(
    private val enabled: Boolean,
    private val kind: Int,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        val id = p1
        return when (kind) {
            0 -> {
                val user = id as User
                val renewal = user
                // Kind 0 returns false only when enabled and belongsToWhichSelfCreatedGroup equals
                // 1; every other case gives true.
                !enabled || renewal.belongsToWhichSelfCreatedGroup != 1
            }

            1 -> {
                val scope = id as GraphicsLayerScope
                // Kind 1 shows the layer when enabled, while kinds 2 and 5 hide it when enabled.
                scope.alpha = if (enabled) 1f else 0f
                Unit
            }

            2 -> {
                val scope = id as GraphicsLayerScope
                scope.alpha = if (enabled) 0f else 1f
                Unit
            }

            3 -> {
                val receiver = id as SemanticsPropertyReceiver
                receiver.selected = enabled
                Unit
            }

            4 -> {
                val scope = id as ContentDrawScope
                // Content is drawn first so that the DstIn gradient below scales its alpha, which
                // fades the left and right edges to transparent.
                scope.drawContent()
                if (enabled && scope.size.width > 0f) {
                    // The fade spans 16dp, capped at a quarter of the width so the two ramps never
                    // overlap. At 32px, a 320px view gives 0.1, while on a 100px view 0.32 becomes
                    // 0.25. The width check above avoids dividing by zero.
                    val fadeFrac = (with(scope) { 16.dp.toPx() } / scope.size.width).coerceAtMost(0.25f)
                    val hidden = Color.Black.copy(alpha = 0f)
                    val shown = Color.Black
                    scope.drawRect(
                        brush = Brush.horizontalGradient(
                            0f to hidden,
                            fadeFrac to shown,
                            1f - fadeFrac to shown,
                            1f to hidden,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
                Unit
            }

            5 -> {
                val scope = id as GraphicsLayerScope
                scope.alpha = if (enabled) 0f else 1f
                Unit
            }

            else -> {
                // Any kind not in 0 to 5 turns all seven map gesture types on or off together.
                val builder = id as GesturesSettings.Builder
                builder.scrollEnabled = enabled
                builder.pinchToZoomEnabled = enabled
                builder.rotateEnabled = enabled
                builder.pitchEnabled = enabled
                builder.doubleTapToZoomInEnabled = enabled
                builder.doubleTouchToZoomOutEnabled = enabled
                builder.quickZoomEnabled = enabled
                Unit
            }
        }
    }
}
