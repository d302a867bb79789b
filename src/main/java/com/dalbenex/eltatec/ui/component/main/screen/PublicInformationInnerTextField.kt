/*
 * Supplies the decoration for a single-line tag text field by wrapping a caller-supplied inner
 * text field in the Material 3 decoration box, with a "Tag" placeholder. The caller owns the text
 * state and the interaction source, and this code only reads them.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** 태그 입력 칸의 장식: 배경과 밑줄은 투명하게, 안쪽 여백은 0으로 둔다. */
@Composable
private fun PublicInformationTagTextField(
    tagValue: MutableState<TextFieldValue>,
    interactionSource: MutableInteractionSource,
    innerTextField: @Composable () -> Unit,
) {
    // The text from tagValue decides whether the placeholder shows, so it appears only while that
    // text is empty. Focused and unfocused colors are both transparent, so a focus change from the
    // interaction source alters no background or underline.
    TextFieldDefaults.DecorationBox(
        value = tagValue.value.text,
        innerTextField = innerTextField,
        enabled = true,
        singleLine = true,
        visualTransformation = VisualTransformation.None,
        interactionSource = interactionSource,
        placeholder = { Text("Tag") },
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            errorContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
    )
}
