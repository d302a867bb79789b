/*
 * Builds the "+1" label as an annotated string and renders it as single-line text whose size is
 * tied to the side of the button it sits in.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle

internal class PlusOneLabelLambda(
    private val color: Long,
    private val size: Float,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        // "+" in the default style, "1" in a black serif span
        val builder = AnnotatedString.Builder()
        builder.append("+")
        val serif = FontFamily.Serif
        val black = FontWeight.Black
        // pushStyle returns the span's index, and the finally block pops back to it, so the serif
        // span closes around "1" even if append throws.
        val pushStyle =
            builder.pushStyle(
                SpanStyle(
                    fontWeight = black,
                    fontFamily = serif,
                ),
            )
        try {
            builder.append("1")
        } finally {
            builder.pop(pushStyle)
        }
        val annotatedString = builder.toAnnotatedString()
        // The whole text takes Black weight from this copy, so "+" and "1" differ only by the
        // serif family. Converting dp to sp divides by the font scale, so the glyphs stay at 0.28
        // × size dp whatever the user's font setting: size 100 gives 28 dp.
        val copy = FcTextStyle.LARGE.textStyle().copy(
            fontSize = with(LocalDensity.current) { Dp(0.28f * size).toSp() },
            fontWeight = FontWeight.Black,
        )
        // With soft wrap off and one line, "+1" cannot break in a narrow button.
        Text(
            annotatedString,
            color = Color(color.toULong()),
            softWrap = false,
            maxLines = 1,
            style = copy,
        )
    }
}
