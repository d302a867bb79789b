/*
 * Draws the rounded all-inclusive icon at a given size and tint, as a reusable RowScope content
 * lambda for button bodies.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AllInclusive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal class AllInclusiveIconLambda(
    private val size: Float,
    private val tint: Long,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        // The icon has no content description, so it is decorative for accessibility. Size is in
        // dp. Tint must hold a Color's packed bits, since Color(ULong) wraps them unchanged.
        Icon(
            Icons.Rounded.AllInclusive,
            null,
            Modifier.size(Dp(size)),
            Color(tint.toULong()),
        )
    }
}
