/*
 * Lays out a label above a fixed-size image. Both are centered horizontally, and the pair is
 * centered vertically within the full incoming size. The label is measured first so that its
 * height and the spacing can be subtracted before the image is sized. The image then takes the
 * tallest height allowed by both the 0.75 width-derived ratio and the leftover space.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

/**
 * 수직 측정 로직.
 *
 * 라벨은 intrinsic 높이([measurables] `[1]`), 이미지는 폭:높이 0.75 고정 크기([measurables]
 * `[0]`), 두 블록은 [FcSpacing.extraLine] x1.5 간격으로 분리.
 */
private object ExtraLinePairMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val label = measurables[1].measure(constraints.copy(minWidth = 0, minHeight = 0))
        val itemSpacing = (FcSpacing.extraLine * 1.5f).roundToPx()
        val eqImageHeight =
            (constraints.maxWidth / 0.75f).toInt()
        // Example: maxWidth 300, maxHeight 600, a 40 px label and 24 px spacing give eqImageHeight
        // 400 and a leftover of 536, so imageHeight is 400 and side is 300. The leftover is
        // floored at zero, so a label taller than the space yields a zero-height image.
        val imageHeight =
            minOf(
                eqImageHeight,
                (
                    constraints.maxHeight - label.height -
                        itemSpacing
                    ).coerceAtLeast(0),
            )
        val side = (imageHeight * 0.75f).toInt()
        val image = measurables[0].measure(Constraints.fixed(side, imageHeight))
        // The layout always claims the maximum size, so the centering offsets below are measured
        // against maxWidth and maxHeight, not against the content.
        return layout(constraints.maxWidth, constraints.maxHeight) {
            val totalHeight = label.height + itemSpacing + imageHeight
            val startTop = (constraints.maxHeight - totalHeight) / 2
            label.placeRelative(
                x = (constraints.maxWidth - label.width) / 2,
                y = startTop,
            )
            image.place(
                x = (constraints.maxWidth - side) / 2,
                y = startTop + label.height + itemSpacing,
            )
        }
    }
}
