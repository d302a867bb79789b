/*
 * Draws a rounded location-off icon as decorative content with no content description, tinted with
 * the color given to the constructor.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

internal class PlanetMapInlineIconContent(
    private val iconSize: TextUnit,
    private val tint: Color
) {

    @Composable
    operator fun invoke(it: String) {
        Icon(
            imageVector = Icons.Rounded.LocationOff,
            contentDescription = null,
            modifier = Modifier.size(iconSize.value.dp),
            tint = tint
        )
    }
}
