package com.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.toArgb
import com.dalbenex.eltatec.ui.component.theme.FcColors

/**
 * 라벨 색 이름과 불투명도 이름을 ARGB 색으로 바꾼다.
 */
object PlanetMapPaint {
    /**
     * 이름 있는 팔레트 색에 불투명도를 더한 ARGB 정수. 색은 이름 있는 팔레트로 해석되며, 없거나
     * 알 수 없으면 vermilion.
     */
    fun argbColor(
        colorName: String?,
        opacity: String?,
    ): Int {
        val clampedOpacity = opacityFor(opacity).coerceIn(0.0, 1.0)
        // The opacity is truncated, not rounded: 0.85 × 255 = 216.75 becomes 216 (0xD8).
        val alpha = (clampedOpacity * 255.0).toInt() shl 24
        val named = colorName?.let { FcColors.findColorByName(it) }
        val base = named?.toArgb() ?: FcColors.vermilion.toArgb()
        // The base colour's own alpha is dropped and only its RGB is kept. The alpha always comes
        // from the opacity name.
        return (base or 0xFF000000.toInt()) and 0x00FFFFFF or alpha
    }

    /** 색 이름 → 알파 없는 RGB 정수. argbColor와 같은 팔레트를 쓴다. */
    fun parseColor(colorName: String?): Int = argbColor(colorName, "opaque") and 0x00FFFFFF

    /** 불투명도 이름 → 0~1 값. 알 수 없는 값은 0.85. */
    fun opacityFor(rawValue: String?): Double =
        when (rawValue?.trim()?.lowercase()) {
            "faint" -> 0.18
            "light" -> 0.35
            "strong" -> 0.85
            "opaque" -> 1.0
            else -> 0.85
        }
}
