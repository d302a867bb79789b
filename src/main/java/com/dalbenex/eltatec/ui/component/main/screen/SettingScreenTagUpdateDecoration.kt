/*
 * Builds the decoration drawn around a basic text field's inner field for tag entry. It uses
 * Material 3's DecorationBox with all container and indicator colors transparent and zero padding,
 * so only the inner field and the placeholder appear.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * state must be the state the text field edits, because its text decides whether the placeholder
 * shows. source must be the interaction source given to that same field, so the box sees its
 * focus.
 */
internal class SettingScreenTagUpdateDecoration(private val state: MutableState<TextFieldValue>, private val source: MutableInteractionSource) {
    /**
     * Enabled, single-line and never in error. tagFieldPlaceholder is the placeholder, shown
     * while state's text is empty.
     */
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // Text field decoration without container background, indicator line or padding
        TextFieldDefaults.DecorationBox(
            state.value.text, innerTextField, true, true, VisualTransformation.None, source, false, null, tagFieldPlaceholder, null, null, null, null, null,
            colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, disabledContainerColor = Color.Transparent, errorContainerColor = Color.Transparent, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, disabledIndicatorColor = Color.Transparent), contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
        )
    }
}
