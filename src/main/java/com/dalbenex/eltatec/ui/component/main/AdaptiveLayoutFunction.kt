/*
 * Bundles five Compose callbacks into one Function3 that is chosen by caseIndex. Four of them are
 * measure policies that each measure a single child and hand placement to a separate placement
 * object, and one adds a pointer shape to a Path. The three untyped arguments are cast to whatever
 * types the selected case expects, so arguments that don't match their caseIndex throw a
 * ClassCastException. widthDp is read differently in each case: as extra width, a column width, a
 * parent width or a scale reference.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

import com.dalbenex.eltatec.ui.component.chat.ChatPlacementLayout
import com.eltatec.ui.component.main.screen.PlacementBlock

import kotlin.math.sqrt

class AdaptiveLayoutFunction(
    private val widthDp: Float,
    private val caseIndex: Int,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Any caseIndex other than 0 to 3 falls through to measureExpanded.
     */
    override fun invoke(
        arg0: Any?,
        arg1: Any?,
        arg2: Any?,
    ): Any? = when (caseIndex) {
                        0 -> measure(arg0 as MeasureScope, arg1 as Measurable, arg2 as Constraints)
                        1 -> measureInsetColumn(arg0 as MeasureScope, arg1 as Measurable, arg2 as Constraints)
                        2 -> measureSplitWidth(arg0 as MeasureScope, arg1 as Measurable, arg2 as Constraints)
                        3 -> buildPointerPath(arg0 as Path, arg1 as Size, arg2 as LayoutDirection)
                        else -> measureExpanded(arg0 as MeasureScope, arg1 as Measurable, arg2 as Constraints)
                    }

    private fun measure(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // Without a width bound there is nothing to widen, so the child is measured with the
        // incoming constraints and the layout reports the child's own size.
        if (!constraints.hasBoundedWidth) {
            val placeable = measurable.measure(constraints)
            return scope.layout(placeable.width, placeable.height, placementBlock = PlacementFunction(placeable, 0))
        }

        val extraPx = with(scope) { Dp(widthDp).roundToPx() }
        // Both width bounds grow by extraPx, and the reported width subtracts it again, so the
        // child is wider than the space this layout claims; e.g. maxWidth 300 px with extraPx 32
        // lets the child reach 332 px while the layout reports 300.
        val childConstraints = constraints.copy(
            minWidth = constraints.minWidth + extraPx,
            maxWidth = constraints.maxWidth + extraPx,
        )
        val placeable = measurable.measure(childConstraints)
        val outerWidth = placeable.width - extraPx
        // Clamped at zero because a child narrower than extraPx would give a negative width; with
        // placeRelative in case 1, the surplus sticks out past the trailing edge.
        return scope.layout(if (outerWidth >= 0) outerWidth else 0, placeable.height, placementBlock = PlacementFunction(placeable, 1))
    }

    private fun measureInsetColumn(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // The child width is widthDp minus ActivityColumnInset, but never narrower than maxWidth,
        // and its height is fixed to maxHeight; the layout reports the full max size, so a wider
        // column overflows it.
        val w = with(scope) { Dp(widthDp - ActivityColumnInset.value).roundToPx() }
        val placeable = measurable.measure(Constraints.fixed(maxOf(constraints.maxWidth, w), constraints.maxHeight))
        return scope.layout(constraints.maxWidth, constraints.maxHeight, placementBlock = PlacementFunction(placeable, 2))
    }

    private fun measureSplitWidth(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        if (!constraints.hasBoundedWidth) {
            val placeable = measurable.measure(constraints)
            return scope.layout(placeable.width, placeable.height, placementBlock = PlacementFunction(placeable, 3))
        }
        // Uses widthDp as the parent width unless it equals Dp.Unspecified, in which case the
        // incoming maxWidth converted to dp is used instead.
        val parentWidth = if (Dp(widthDp) == Dp.Unspecified) with(scope) { constraints.maxWidth.toDp() } else Dp(widthDp)
        val splitWidthDp = WideLayout.coerceSplitWidth(parentWidth.value)
        val splitWidthPx = with(scope) { splitWidthDp.roundToPx() }
        // The child may be no wider than the split width, and its minimum is lowered with it so
        // the bounds stay ordered.
        val placeable = measurable.measure(
            constraints.copy(
                minWidth = minOf(constraints.minWidth, splitWidthPx),
                maxWidth = minOf(constraints.maxWidth, splitWidthPx),
            )
        )
        // When the parent is wider than the split, the layout takes the full maxWidth, otherwise
        // the child's width, never below minWidth; e.g. maxWidth 1200 px with an 800 px split
        // measures the child up to 800 px and reports 1200 px, and ChatPlacementLayout receives
        // that width along with the child.
        val layoutWidth = maxOf(
            constraints.minWidth,
            if (constraints.maxWidth > splitWidthPx) constraints.maxWidth else placeable.width,
        )
        return scope.layout(layoutWidth, placeable.height, placementBlock = ChatPlacementLayout(placeable, layoutWidth, 2))
    }

    // 在圆形上方绘制尖头：底边两端落在圆上，尖端用二次曲线做圆滑
    private fun buildPointerPath(
        path: Path,
        size: Size,
        layoutDirection: LayoutDirection,
    ) {
        // With size 48×48 and widthDp 24: scale = 48·12/48 = 12, radius = 12, halfBase =
        // 14·12/12/2 = 7 (under the 9 cap), baseY = 24 − √(144 − 49) ≈ 14.25 and tipY = 1.5; the
        // curve's control point sits on the top edge at the centre.
        val unit = 12f
        val scale = size.width * unit / (widthDp + 24)
        val radius = size.width / 2 - scale
        var halfBase = 14 * scale / unit / 2
        // Capping halfBase at three quarters of the radius keeps the square root's argument from
        // going negative.
        val maxHalfBase = 0.75f * radius
        if (halfBase > maxHalfBase) {
            halfBase = maxHalfBase
        }
        val baseY = size.height / 2 - sqrt(radius * radius - halfBase * halfBase)
        val centerX = size.width / 2
        val tipY = scale / 8
        path.moveTo(centerX - halfBase, baseY)
        val tipHalfWidth = tipY / 2
        path.lineTo(centerX - tipHalfWidth, tipY)
        path.quadraticTo(centerX, 0f, tipHalfWidth + centerX, tipY)
        path.lineTo(centerX + halfBase, baseY)
        path.close()
    }

    /**
     * Width grows by 2·extraPx but height only by extraPx, and the layout then reports the
     * incoming max size, so the child is larger than its slot; e.g. extraPx 20 with max 300×500 px
     * allows a 340×520 px child in a 300×500 layout, and PlacementBlock receives extraPx to
     * position it.
     */
    private fun measureExpanded(
        scope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val extraPx = with(scope) { Dp(widthDp).roundToPx() }

        // 创建新的约束，向外扩张
        val newConstraints =
            constraints.copy(
                minWidth  = constraints.minWidth  + 2 * extraPx,
                maxWidth  = constraints.maxWidth  + 2 * extraPx,
                minHeight = constraints.minHeight + extraPx,
                maxHeight = constraints.maxHeight + extraPx,
            )

        // 测量子项
        val placeable = measurable.measure(newConstraints)

        val layoutWidth = constraints.maxWidth
        val layoutHeight = constraints.maxHeight

        return scope.layout(layoutWidth, layoutHeight, placementBlock = PlacementBlock(placeable, extraPx, 1))
    }
}
