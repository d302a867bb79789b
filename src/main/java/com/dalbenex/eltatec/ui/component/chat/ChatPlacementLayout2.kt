/*
 * Places child Placeables during a layout's placement pass, in one of three arrangements fixed at
 * construction. The constructor used sets kind, and the meaning of width, maxY, minY, extra and
 * overlay depends on it: the first two kinds take two more Placeables, while the third takes a
 * MutableFloatState and a SquircleShape. invoke must receive the PlacementScope, and it reads the
 * float state on every pass.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.Placeable.PlacementScope
import com.eltatec.ui.component.main.screen.PlaceableGraphicsLayerBlock
import com.dalbenex.eltatec.ui.component.theme.SquircleShape

class ChatPlacementLayout2 : (Any?) -> Any? {
    val kind: Int
    val width: Int
    val maxY: Int
    val minY: Int
    val placeable: Placeable
    val extra: Any
    val overlay: Any

    constructor(width: Int, maxY: Int, minY: Int, placeable: Placeable, extra: MutableFloatState, overlay: SquircleShape) : super() {
        this.kind = 2
        this.width = width
        this.maxY = maxY
        this.minY = minY
        this.placeable = placeable
        this.extra = extra
        this.overlay = overlay
    }

    constructor(placeable: Placeable, extra: Placeable, width: Int, maxY: Int, minY: Int, overlay: Placeable) : super() {
        this.kind = 1
        this.placeable = placeable
        this.extra = extra
        this.width = width
        this.maxY = maxY
        this.minY = minY
        this.overlay = overlay
    }

    /**
     * This differs from the kind 1 constructor only in putting overlay before minY, so argument
     * order alone selects the arrangement.
     */
    constructor(placeable: Placeable, extra: Placeable, width: Int, maxY: Int, overlay: Placeable, minY: Int) : super() {
        this.kind = 0
        this.placeable = placeable
        this.extra = extra
        this.width = width
        this.maxY = maxY
        this.overlay = overlay
        this.minY = minY
    }

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val base = this.placeable
                val empty = this.extra as Placeable
                val nav = this.overlay as Placeable
                val t = p1 as PlacementScope
                with(t) { base.place(0, 0) }
                // x is half of width minus maxY; for example, width 1080 and maxY 600 give x =
                // 240.
                val x = (width - maxY) / 2
                with(t) { empty.place(x, 0) }
                // This centres nav in the height left below empty: minY 2000, empty 800 and nav
                // 200 give navY0 = 500, so nav sits at y = 1300.
                val navY0 = (minY - empty.height - nav.height) / 2
                with(t) { nav.place(x, empty.height + navY0) }
                return Unit
            }
            1 -> {
                val base = this.placeable
                val empty = this.extra as Placeable
                val nav = this.overlay as Placeable
                val t = p1 as PlacementScope
                // placeRelative mirrors x in right-to-left layouts. empty and nav share one
                // offset, and nav is placed later, so it is drawn over empty.
                with(t) { base.placeRelative(0, 0) }
                val offX = width - maxY
                val offY = minY
                with(t) { empty.placeRelative(offX, offY) }
                with(t) { nav.placeRelative(offX, offY) }
                return Unit
            }
            else -> {
                val progress = this.extra as MutableFloatState
                val shape = this.overlay as SquircleShape
                val t = p1 as PlacementScope
                val diff = progress.floatValue - width
                // The factor falls by 0.1 per unit of distance: diff 3 gives 0.7, and from diff 10
                // onward it is clamped to 0.
                val factor = 1.0f - kotlin.math.abs(diff) * 0.1f
                val clampFactor = if (factor < 0f) 0f else factor
                // Only when width equals maxY and progress lies strictly between 0 and minY - 1
                // does this follow |sin(πp)|·20, for example 20 at p = 1.5 and 0 at whole numbers;
                // otherwise it is 1.
                val liftedT = if (width == maxY && progress.floatValue > 0f && progress.floatValue < minY - 1f) kotlin.math.abs(
                    kotlin.math.sin((progress.floatValue * kotlin.math.PI).toDouble())
                ).toFloat() * 20f else 1f
                // This value is used as the zIndex, so the child whose width is closest to
                // progress draws on top.
                val parallaxOffset = -kotlin.math.abs(diff)
                val layerBlock = PlaceableGraphicsLayerBlock(
                    clampFactor,
                    diff,
                    placeable,
                    liftedT,
                    shape
                )
                with(t) { placeable.placeWithLayer(0, 0, parallaxOffset, layerBlock) }
                return Unit
            }
        }
    }
}
