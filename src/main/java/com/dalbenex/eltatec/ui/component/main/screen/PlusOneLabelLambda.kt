package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle

/**
 * Row content for the plus-one button: a "+1" label drawn in color, with its text sized from size,
 * the button's side in dp.
 */
internal class PlusOneLabelLambda(
    private val color: Long,
    private val size: Float,
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        i: Int,
    ) {
        // Runs the body unless the composer may skip and the change bits report nothing new. In
        // that case skipToGroupEnd keeps the text from the last composition.
        if ((i and 81) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -491113778,
                    i,
                    -1,
                    "com.dalbenex.eltatec.ui.component.main.screen.DynamicLayoutPageView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SquareScreen.kt:1116)",
                )
            }
            // "+" in the default style, "1" in a black serif span
            val builder = AnnotatedString.Builder()
            builder.append("+")
            val serif = FontFamily.Serif
            val black = FontWeight.Black
            val pushStyle =
                builder.pushStyle(
                    SpanStyle(
                        fontWeight = black,
                        fontFamily = serif,
                    ),
                )
            // The try/finally always pairs the push with its pop, so the serif black span covers
            // only the "1" and not the "+".
            try {
                builder.append("1")
            } finally {
                builder.pop(pushStyle)
            }
            val annotatedString = builder.toAnnotatedString()
            // The font is 0.28 of the button side, converted through the current density: a 40dp
            // button gives 11.2dp. Going through toSp keeps that size fixed even when the user's
            // font scale changes.
            val copy = textStyle(FcTextStyle.LARGE, false, 0.0f, composer, 6, 3).copy(
                fontSize = with(composer.consume(LocalDensity)) { Dp(0.28f * size).toSp() },
                fontWeight = FontWeight.Black,
            )
            // color is passed as its own argument, so it replaces any color set in the style.
            Text(
                annotatedString,
                null,
                color,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                1,
                0,
                null,
                null,
                copy,
                composer,
                0,
                3456,
                118778,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
