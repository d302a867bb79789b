/*
 * Draws a square pill-shaped button with a clear icon, and reports the id of the wrapped
 * response's square content through onSelect when tapped. The constructor fixes the colours,
 * border, padding, callback and response, while invoke takes only the size, so one instance can be
 * drawn at different sizes.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.utils.FcButton

internal class PillButtonContent(
    private val border: BorderStroke,
    private val containerColor: Color,
    private val contentColor: Color,
    private val contentPadding: PaddingValues,
    private val onSelect: (Int) -> Unit,
    private val gridContentResponse: GridContentResponse,
) {
    @Composable
    operator fun invoke(size: Dp) {
        // The icon fills half the button's side; for example, a 48 dp button holds a 24 dp icon.
        val iconSize = size * 0.5f

        // contentColor goes both to the button and, as a tint, to the icon, so the icon always
        // matches the button's content colour.
        FcButton(
            onClick = { onSelect(gridContentResponse.squareContent.id) },
            modifier = Modifier.size(size),
            shape = pillShape,
            border = border,
            containerColor = containerColor,
            contentColor = contentColor,
            contentPadding = contentPadding,
            content = {
                Icon(
                    imageVector = Icons.Rounded.Clear,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = contentColor,
                )
            },
        )
    }
}
