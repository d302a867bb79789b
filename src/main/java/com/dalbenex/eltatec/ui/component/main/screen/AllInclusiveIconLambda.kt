package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AllInclusive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Icon content for the infinity button: the rounded all-inclusive icon drawn at size dp and tinted
 * with tint.
 */
internal class AllInclusiveIconLambda(
    private val size: Float,
    private val tint: Long,
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        i: Int,
    ) {
        // Redraws unless the composer may skip and the change bits show nothing new.
        if ((i and 81) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1761943629,
                    i,
                    -1,
                    "com.dalbenex.eltatec.ui.component.main.screen.DynamicLayoutPageView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SquareScreen.kt:1206)",
                )
            }
            // A null content description marks the icon as decorative, so accessibility services
            // pass over it.
            Icon(
                Icons.Rounded.AllInclusive,
                null,
                Modifier.size(Dp(size)),
                tint,
                composer,
                48,
                0,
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
