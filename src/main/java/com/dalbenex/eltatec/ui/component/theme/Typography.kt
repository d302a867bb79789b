/*
 * Maps the app's four FcTextStyle levels onto Material 3 text styles read from the current
 * MaterialTheme, and every branch of getFcTextStyle sets fontFamilySimplifedChinese.
 * getFcTextStyle does the mapping, and the two textStyle functions forward to it. parseTextStyle
 * turns lowercase keywords into a level, and fontWeightFor gives only a level's weight. Because
 * getFcTextStyle reads MaterialTheme.typography, it and its wrappers must be called from
 * composition. The Typography extensions at the end take a Typography value instead and only swap
 * the body font family.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * This is the same level-to-weight mapping that getFcTextStyle applies inline. It reads no theme,
 * so it can be used outside composition.
 */
fun fontWeightFor(style: FcTextStyle): FontWeight = when (style) {
    FcTextStyle.LARGE -> FontWeight.Bold
    FcTextStyle.BOLD -> FontWeight.Bold
    FcTextStyle.NORMAL -> FcFontWeight.default
    FcTextStyle.SMALL -> FontWeight.Medium
}

/**
 * Matching is exact and case-sensitive, so "Large" or any unknown keyword falls back to NORMAL
 * rather than failing.
 */
fun String.parseTextStyle(): FcTextStyle = when (this) {
    "large" -> FcTextStyle.LARGE
    "bold" -> FcTextStyle.BOLD
    "small" -> FcTextStyle.SMALL
    else -> FcTextStyle.NORMAL
}

/**
 * FC代码样式转MD3样式
 *
 * @return TextStyle
 *
 */
@Composable
fun getFcTextStyle(
    style: FcTextStyle, forSingle: Boolean = false, scale: Float = 1f
): TextStyle {
    val typography = MaterialTheme.typography
    // Only scales below 1 take this path, and it ignores forSingle. A scale of 1 or above returns
    // the unscaled styles below, so enlarging has no effect.
    if (scale < 1f) {
        // These base sizes match the non-single styles in the second branch, so scaling starts
        // from those.
        val baseStyle = when (style) {
            FcTextStyle.LARGE -> typography.titleLarge.copy(
                fontSize = 22.sp, lineHeight = 28.sp
            )

            FcTextStyle.BOLD -> typography.bodyLarge.copy(
                fontSize = 15.sp, lineHeight = 22.sp
            )

            FcTextStyle.NORMAL -> typography.bodyLarge.copy(
                fontSize = 15.sp, lineHeight = 22.sp
            )

            FcTextStyle.SMALL -> typography.bodySmall.copy(
                fontSize = 12.sp, lineHeight = 16.sp
            )
        }
        // Size and line height are multiplied separately: SMALL at scale 0.5 gives 6sp on 8sp, and
        // LARGE at 0.9 gives 19.8sp on 25.2sp.
        return baseStyle.copy(
            fontSize = (baseStyle.fontSize.value * scale).sp,
            lineHeight = (baseStyle.lineHeight.value * scale).sp,
            fontWeight = when (style) {
                FcTextStyle.LARGE -> FontWeight.Bold
                FcTextStyle.BOLD -> FontWeight.Bold
                FcTextStyle.NORMAL -> FcFontWeight.default
                FcTextStyle.SMALL -> FontWeight.Medium
            },
            fontFamily = fontFamilySimplifedChinese,
        )
    }
    // forSingle picks a more compact theme style that keeps the theme's own size and line height,
    // while the default branch fixes sizes in sp.
    return when (style) {
        FcTextStyle.LARGE -> {
            if (forSingle) {
                typography.titleMedium.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamilySimplifedChinese
                )
            } else {
                typography.titleLarge.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamilySimplifedChinese,
                    lineHeight = 28.sp,
                )
            }
        }

        FcTextStyle.BOLD -> {
            if (forSingle) {
                typography.bodyMedium.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamilySimplifedChinese
                )
            } else {
                typography.bodyLarge.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamilySimplifedChinese,
                    lineHeight = 22.sp
                )
            }
        }

        FcTextStyle.NORMAL -> {
            // For NORMAL the compact variant drops to bodySmall, not to bodyMedium as BOLD does.
            if (forSingle) {
                typography.bodySmall.copy(
                    fontWeight = FcFontWeight.default,
                    fontFamily = fontFamilySimplifedChinese
                )
            } else {
                typography.bodyLarge.copy(
                    fontSize = 15.sp,
                    fontWeight = FcFontWeight.default,
                    fontFamily = fontFamilySimplifedChinese,
                    lineHeight = 22.sp,
                )
            }
        }

        FcTextStyle.SMALL -> {
            if (forSingle) {
                // This fixes the size at 10sp but keeps bodySmall's theme line height, unlike the
                // 16sp set in the default branch.
                typography.bodySmall.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = fontFamilySimplifedChinese
                )
            } else {
                typography.bodySmall.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp,
                    fontFamily = fontFamilySimplifedChinese
                )
            }
        }
    }
}

/**
 * Its JVM signature equals that of the plain textStyle function below, which is why that one
 * carries a JvmName.
 */
@Composable
fun FcTextStyle.textStyle(
    single: Boolean = false, scale: Float = 1f
): TextStyle = getFcTextStyle(this, single, scale)

/** The same style with [fontSemantic] as the argument; callers write textStyle(FcTextStyle.SMALL). */
@Composable
@JvmName("textStyleOf")
fun textStyle(
    fontSemantic: FcTextStyle, single: Boolean = false, scale: Float = 1f
): TextStyle = getFcTextStyle(fontSemantic, single, scale)

/** The body text style in the system sans-serif. */
fun Typography.toSansSerifBodyStyle(): TextStyle = bodyMedium.copy(fontFamily = FontFamily.SansSerif)

/** The body text style in the family for Simplified Chinese. */
fun Typography.toSimplifiedChineseBodyStyle(): TextStyle = bodyMedium.copy(fontFamily = fontFamilySimplifedChinese)

/** The body text style in monospace, so digits keep their columns. */
fun Typography.toMonospaceTextStyle(): TextStyle = bodyMedium.copy(fontFamily = FontFamily.Monospace)
