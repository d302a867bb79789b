/*
 * Shows a name uppercased in a top-centered box as exactly two lines, shrinking the font from 12
 * sp toward 8.484 sp in 0.01 sp steps to fit, then ellipsizing.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle

@Composable
fun AvatarName(
    name: String,
    modifier: Modifier = Modifier,
    style: TextStyle = FcTextStyle.SMALL.textStyle(),
) {
    // Remembered so the same auto-size policy is kept across recompositions.
    val autoSize = remember {
        TextAutoSize.StepBased(
            minFontSize = 8.484.sp, maxFontSize = 12.sp, stepSize = 0.01.sp,
        )
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter
    ) {
        // Color, size, weight, alignment and line height from the caller's style are overridden.
        // The em line height scales with the auto-sized font: at 12 sp it gives 16 sp. minLines
        // equals maxLines, so one-line names still take two lines of height.
        BasicText(
            text = name.uppercase(),
            style = style.copy(
                color = FcColors.onBackground,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Start,
                lineHeight = 1.3333334.em,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            minLines = 2,
            autoSize = autoSize,
        )
    }
}
