package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

/** The app's four text styles (getFcTextStyle turns them into Material text styles). */
enum class FcTextStyle {
    LARGE,
    BOLD,
    NORMAL,
    SMALL,
}

/** The family for Simplified Chinese text: the system's sans-serif, which carries the CJK glyphs. */
val fontFamilySimplifedChinese: FontFamily = FontFamily.SansSerif

/** The Material typography of FriendscafeandroidTheme. */
val typography = Typography()
