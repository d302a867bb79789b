/*
 * Measures an image and a label and places them either side by side or stacked, always filling the
 * maximum constraints. The wide branch fixes the label width first and gives the image the width
 * that remains. The stacked branch measures the label first and gives the image the height that
 * remains. In both branches the image height sets its width through the 0.75 ratio, and the
 * content is centered.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import kotlin.math.roundToInt

/**
 * 구매 화면의 이미지([measurables] `[0]`)·라벨([measurables] `[1]`) 측정 로직.
 *
 * [wide] 이면 이미지와 [gap] 폭의 라벨을 좌우로, 아니면 상하로 배치한다.
 * 이미지는 폭:높이 = 0.75 비율로 고정 크기 측정.
 */
internal class PurchasesPairMeasurePolicy(
    private val gap: Dp,
    private val wide: Boolean,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult = if (wide) {
        // 좌우 배치: 수평 인셋 [FcSpacing.loose] x2 와 라벨 폭을 뺀 나머지가 이미지 영역.
        val labelHInset = (FcSpacing.loose * 2).roundToPx()
        // The gap is clamped to the width left after the insets, so the label is never wider than
        // the available space. A zero or negative remainder yields a zero-width label.
        val gapPx = gap.roundToPx().coerceIn(0, (constraints.maxWidth - labelHInset).coerceAtLeast(0))
        // 라벨은 gapPx 고정 폭, 높이는 최대 높이까지.
        val labelPlaceable = measurables[1].measure(
            Constraints(minWidth = gapPx, maxWidth = gapPx, maxHeight = constraints.maxHeight),
        )
        val innerWidth =
            (constraints.maxWidth - gapPx - labelHInset).coerceAtLeast(0)
        // labelContentWidth holds the image height here. Example: maxWidth 800, inset 64 and gap
        // 300 give innerWidth 436 and a height of 581, capped by maxHeight, then an image width of
        // 435 after truncation.
        val labelContentWidth = ((innerWidth / 0.75f).toInt())
            .coerceAtMost(constraints.maxHeight)
        val iconSide = (labelContentWidth * 0.75f).toInt()
        val iconPlaceable = measurables[0].measure(
            Constraints.fixed(iconSide, labelContentWidth),
        )
        layout(constraints.maxWidth, constraints.maxHeight) {
            val totalWidth = labelHInset + iconSide + gapPx
            val startX = (constraints.maxWidth - totalWidth) / 2
            val contentHeight = maxOf(labelContentWidth, iconSide)
            val contentTop = (constraints.maxHeight - contentHeight) / 2
            // Half the inset sits left of the image, and the label starts right at the image's
            // right edge. The label is centered on its own height, independently of the image top.
            val iconLeft = startX + (labelHInset / 2.0f).roundToInt()
            iconPlaceable.place(
                x = iconLeft,
                y = contentTop,
            )
            labelPlaceable.placeRelative(
                x = iconLeft + iconSide,
                y = (constraints.maxHeight - labelPlaceable.height) / 2,
            )
        }
    } else {
        // 라벨 높이와 간격만큼을 빼고 남은 높이에 이미지를 맞춘다.
        val label = measurables[1].measure(constraints.copy(minWidth = 0, minHeight = 0))
        // The stacked branch uses a single extraLine as its spacing and does not include the
        // horizontal insets.
        val gapPx = FcSpacing.extraLine.roundToPx()
        val eqImageHeight =
            (constraints.maxWidth / 0.75f).toInt()
        val imageHeight =
            minOf(eqImageHeight, (constraints.maxHeight - label.height - gapPx).coerceAtLeast(0))
        val side = (imageHeight * 0.75f).toInt()
        val image = measurables[0].measure(Constraints.fixed(side, imageHeight))
        layout(constraints.maxWidth, constraints.maxHeight) {
            val totalHeight = label.height + gapPx + imageHeight
            val startTop = (constraints.maxHeight - totalHeight) / 2
            label.placeRelative(
                x = (constraints.maxWidth - label.width) / 2,
                y = startTop,
            )
            image.place(
                x = (constraints.maxWidth - side) / 2,
                y = startTop + label.height + gapPx,
            )
        }
    }
}
