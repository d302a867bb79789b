/*
 * Shows a bottom-sheet form with a label, a fixed-height card holding a multi-line text field, and
 * a full-width send button pinned beneath it. The typed text lives in local remembered state that
 * only the text field reads and writes. Pressing the button empties that state and then calls
 * onDismiss through the caller's coroutine scope. When requestFocus is true, a shared
 * FocusRequester moves focus into the text field once after the sheet is composed.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.advance
import com.dalbenex.eltatec.ui.component.theme.cardShape
import com.dalbenex.eltatec.utils.clearFocusOnKeyboardDismissDefault

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
@JvmName("ReportSheet_uFdPcIQ")
fun ReportSheet(
    scope: CoroutineScope,
    bottomInset: Dp,
    requestFocus: Boolean,
    onDismiss: () -> Unit,
) {
    // The same requester is attached to the text field below. LaunchedEffect runs after
    // composition, so the field's focusRequester modifier is already attached when requestFocus()
    // is called.
    val focusRequester = remember { FocusRequester() }
    // LaunchedEffect runs once when requestFocus becomes true, so later recompositions do not
    // request focus again.
    if (requestFocus) LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // TextFieldValue keeps the cursor and selection as well as the text, so edits keep their caret
    // position across recompositions. The state is lost if ReportSheet leaves composition.
    val reportText = remember { mutableStateOf(TextFieldValue()) }
    // The trailing Unit makes the lambda's type () -> Unit so it can be passed as the button's
    // onClick; otherwise it would return the Job from launch. The field is cleared before
    // dismissal, so the sheet shows an empty field if it stays composed.
    val submitReport = {
        reportText.value = TextFieldValue()
        scope.launch {
            // onDismiss runs in a coroutine on the caller's scope, so it happens after the click
            // handler returns, and it is skipped if that scope is already cancelled.
            onDismiss()
        }
        Unit
    }

    val colors = FcColors

    // Bottom padding adds 4dp to the caller's inset. For example, a 24dp inset gives 28dp, which
    // keeps the button clear of whatever the inset covers.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = bottomInset + 4.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight(1f) lets this column take all the height the button does not use, which pins the
        // button to the bottom of the sheet.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .weight(1f)
        ) {
            Text(
                text = stringResource(R.string.report_message_label),
                color = colors.onBackground
            )

            // The padding comes after height, so the vertical gridSeam spacing on both sides is
            // taken out of the 200dp rather than added to it.
            Card(
                modifier = Modifier
                    .height(200.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = FcSpacing.gridSeam),
                shape = cardShape,
                backgroundColor = colors.surface,
                elevation = 0.dp
            ) {
                // The field and its decoration box share one interaction source, so the decoration
                // reacts to the field's focus and press state.
                val interactionSource = remember { MutableInteractionSource() }
                // The decoration box must receive the same text as the field's value so it can
                // tell empty from filled. With label and placeholder null, it only adds padding
                // and transparent styling.
                BasicTextField(
                    modifier = Modifier
                        .focusTarget()
                        .focusRequester(focusRequester)
                        .clearFocusOnKeyboardDismissDefault(),
                    value = reportText.value,
                    onValueChange = { value -> reportText.value = value },
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.advance),
                    singleLine = false,
                    interactionSource = interactionSource,
                    decorationBox = @Composable { innerTextField ->
                        TextFieldDefaults.TextFieldDecorationBox(
                            innerTextField = innerTextField,
                            value = reportText.value.text,
                            enabled = true,
                            singleLine = false,
                            visualTransformation = VisualTransformation.None,
                            interactionSource = interactionSource,
                            contentPadding = PaddingValues(
                                horizontal = 10.dp,
                                vertical = 0.dp
                            ),
                            label = null,
                            placeholder = null,
                            shape = cardShape,
                            colors = TextFieldDefaults.textFieldColors(
                                backgroundColor = Color.Transparent
                            ),
                        )
                    },
                    textStyle = TextStyle(color = colors.contentText)
                )
            }
        }

        // All five elevation values are zero, so the button stays flat in every interaction state,
        // matching the flat card above.
        Button(
            onClick = submitReport,
            shape = cardShape,
            elevation = ButtonDefaults.elevation(
                0.dp,
                0.dp,
                0.dp,
                0.dp,
                0.dp
            ),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colors.onSurface,
                contentColor = colors.onInkFill
            ),
            modifier = Modifier
                .fillMaxWidth()
        ) {
            Text(text = stringResource(id = R.string.send_report))
        }
    }
}
