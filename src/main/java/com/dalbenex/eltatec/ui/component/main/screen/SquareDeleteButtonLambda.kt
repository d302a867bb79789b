/*
 * Draws a pill-shaped delete button for one grid square, as an object that is called with a button
 * size. invoke sizes the button and an outline delete icon at half that size. It wires the click
 * to a SquareSelectCallback built from onSelected, the square's response and the argument 2. The
 * icon's content description comes from a string resource.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.utils.FcButton
import com.eltatec.ui.component.main.screen.SquareSelectCallback

/**
 * There is no view model here, so the click callback is built from onSelected and response alone.
 */
internal class SquareDeleteButtonLambda(
    private val border: BorderStroke,
    private val containerColor: Color,
    private val contentColor: Color,
    private val padding: PaddingValues,
    private val onSelected: (Int) -> Unit,
    private val response: GridContentResponse,
) {

    @Composable
    operator fun invoke(buttonSize: Dp) {
        // For example, a 48.dp button gets a 24.dp icon.
        val innerIconSize = buttonSize * 0.5f

        // The cast lets the SquareSelectCallback serve directly as FcButton's click handler. A new
        // callback is created on each composition, so it captures the response held at that time.
        FcButton(
            onClick = SquareSelectCallback(
                onSelected,
                response,
                2,
            ) as () -> Unit,

            shape = pillShape,
            border = border,
            containerColor = containerColor,
            contentColor = contentColor,
            contentPadding = padding,
            modifier = Modifier.size(buttonSize),
            content = {
                Icon(
                    imageVector = Icons.Rounded.DeleteOutline,
                    contentDescription = stringResource(R.string.square_delete_description),
                    modifier = Modifier.size(innerIconSize),
                )
            },
        )
    }
}
