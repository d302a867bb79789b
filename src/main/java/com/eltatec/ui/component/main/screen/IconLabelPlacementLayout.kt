/*
 * Places an icon and a label within the height taken from the packed Constraints value. The icon
 * is centred horizontally within containerWidth, the label starts to the right of that width, and
 * both are centred vertically.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

/**
 * 图标在给定宽度内水平居中，文字放在其右侧；两者都按最大高度垂直居中。
 */
class IconLabelPlacementLayout(
    private val containerWidth: Int,
    private val iconWidth: Int,
    private val iconHeight: Int,
    private val labelSpacing: Int,
    private val constraints: Long,
    private val iconPlaceable: Placeable,
    private val labelPlaceable: Placeable
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            // For example, container 48 and icon 24 give x = 12. With a max height of 40 and an
            // icon height of 20, y = 10. Integer division rounds odd remainders down.
            iconPlaceable.placeRelative(
                (containerWidth - iconWidth) / 2,
                (Constraints(constraints).maxHeight - iconHeight) / 2,
            )
            // The label starts after the whole container plus the spacing, not after the icon's
            // right edge.
            labelPlaceable.placeRelative(
                containerWidth + labelSpacing,
                (Constraints(constraints).maxHeight - labelPlaceable.height) / 2,
            )
        }
    }
}
