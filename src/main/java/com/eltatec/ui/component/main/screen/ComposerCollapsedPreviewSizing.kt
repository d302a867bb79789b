package com.eltatec.ui.component.main.screen

data class ComposerCollapsedPreviewSizing(
    val horizontalPaddingDp: Float,
    val minHeightDp: Float,
    val textPreviewFraction: Float,
    val planetPreviewFraction: Float,
) {
    fun innerWidth(availableWidth: Float): Float {
        // A negative span clamps to 0, e.g. width 100 with inset 60 gives 0.
        val span = availableWidth - horizontalPaddingDp * 2
        return if (span < 0f) 0f else span
    }

    /**
     * textPreviewFraction이 1이면 안쪽 너비를 돌려주고, 아니면 요청 높이를 안쪽 너비의 1/1.41배에서 1.41배 사이로 맞춰 돌려준다.
     * 요청 높이가 없거나 유한하지 않으면 그 최솟값을 쓴다.
     */
    fun resolvePreviewSize(availableHeight: Float?, availableWidth: Float): Float {
        val innerW = innerWidth(availableWidth)
        if (textPreviewFraction == 1f) return innerW
        val parameter = availableHeight
            ?.takeIf { it.isFinite() }
            ?: (innerW / 1.41f)
        // With innerW 141 the result stays within 100..198.81.
        return parameter.coerceIn(
            innerW / 1.41f,
            innerW * 1.41f,
        )
    }
}
