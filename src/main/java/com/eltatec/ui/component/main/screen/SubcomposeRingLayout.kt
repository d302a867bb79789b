/*
 * Places two groups of children around a centre point. Top children are centred horizontally at
 * centerX, shifted right by horizontalOffset, and sit with their bottom edge topGap + bottomGap
 * above centerY. Bottom children are centred on the point itself. Dp values are converted with
 * measureScope's density.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Dp

/**
 * 上层元素放在中心点上方并按偏移调整，下层元素以中心点居中。
 */
class SubcomposeRingLayout(
    private val topPlaceables: ArrayList<Placeable>,
    private val bottomPlaceables: ArrayList<Placeable>,
    private val centerX: Int,
    private val measureScope: SubcomposeMeasureScope,
    private val horizontalOffset: Dp,
    private val centerY: Int,
    private val topGap: Dp,
    private val bottomGap: Dp
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            topPlaceables.forEach { placeable ->
                with(measureScope) {
                    // For example, at density 2 with centerX 200, width 40 and offset 8 dp, x =
                    // 200 − 20 + 16 = 196. With centerY 300, height 50 and gaps of 4 dp and 6 dp,
                    // y = 300 − 50 − 8 − 12 = 230, so the bottom edge is at 280.
                    placeable.placeRelative(
                        centerX - placeable.width / 2 + horizontalOffset.roundToPx(),
                        centerY - placeable.height - topGap.roundToPx() - bottomGap.roundToPx(),
                    )
                }
            }
            // Bottom children get no offsets or gaps; each is centred exactly on (centerX,
            // centerY), with integer division rounding down.
            bottomPlaceables.forEach { placeable ->
                placeable.placeRelative(
                    centerX - placeable.width / 2,
                    centerY - placeable.height / 2,
                )
            }
        }
    }
}
