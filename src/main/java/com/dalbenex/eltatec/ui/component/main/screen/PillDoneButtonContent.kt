/*
 * Draws a square pill-shaped button with a done icon. When tapped, it records the wrapped
 * response's square content id in the shared selected-content state, reports that id through
 * onSelect, and then sets the editing flag to false. Editing and selection state come from outside
 * through a property delegate and an int state, so the caller sees both changes.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Done
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.utils.FcButton

import kotlin.properties.ReadWriteProperty

internal class PillDoneButtonContent(
    private val border: BorderStroke,
    private val containerColor: Color,
    private val contentColor: Color,
    private val contentPadding: PaddingValues,
    private val gridContentResponse: GridContentResponse,
    private val onSelect: (Int) -> Unit,
    private val isEditingDelegate: ReadWriteProperty<Any?, Boolean>,
    private val selectedContentDelegate: MutableIntState,
) {
    @Composable
    operator fun invoke(size: Dp) {
        val iconSize = size * 0.5f
        // Delegating to isEditingDelegate makes the assignment in the click handler write through
        // to whoever owns that property.
        var isEditing by isEditingDelegate

        FcButton(
            onClick = {
                selectedContentDelegate.intValue = gridContentResponse.squareContent.id
                onSelect(selectedContentDelegate.intValue)
                isEditing = false
            },
            modifier = Modifier.size(size),
            shape = pillShape,
            border = border,
            containerColor = containerColor,
            contentColor = contentColor,
            contentPadding = contentPadding,
            content = {
                Icon(
                    imageVector = Icons.Rounded.Done,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = contentColor,
                )
            },
        )
    }
}
