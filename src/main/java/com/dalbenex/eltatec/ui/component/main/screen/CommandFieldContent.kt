/*
 * Renders the settings command field as a single-line outlined text field built from a bundle of
 * texts, callbacks and shared mutable states. CommandFieldContent copies its fields into a
 * CommandFieldActions and passes them to SettingCommandField, along with the current text value
 * and cursor index. Each edit is written back into commandText and its plain text is passed to
 * onValueChange. Focus changes set isFocusedState. Pressing Done calls onSubmit and then clears
 * focus. The error and enabled flags are read from their shared states on every recomposition, so
 * changing them elsewhere updates the field.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/**
 * Content of the command input field in the settings menu.
 */
internal class CommandFieldContent(
    val titleText: String,
    val subtitleText: String,
    val unitText: String,
    val hintText: String,
    val errorText: String,
    val context: Context,
    // Callbacks

    val onDismiss: () -> Unit,
    val onValueChange: (String) -> Unit,
    val onSubmit: () -> Unit,
    val onConfirm: () -> Unit,
    val viewModel: MainViewModel,
    val placeholder: String,

    // Mutable states
    val commandText: MutableState<TextFieldValue>,
    val isFocusedState: MutableState<Boolean>,
    val isErrorState: MutableState<Boolean>,
    val isEnabledState: MutableState<Boolean>,
    val cursorIndex: MutableIntState,
    // Framework handles
    val focusManager: FocusManager
) {
    /**
     * Calling an instance as content(modifier) draws the field. titleText becomes the label,
     * hintText the placeholder and unitText the suffix.
     */
    @Composable
    operator fun invoke(fieldModifier: Modifier) {
        // remember keeps a single lambda across recompositions, so the field receives the same
        // callback instance each time. That lambda replaces commandText with the full
        // TextFieldValue, which keeps the selection and not just the text.
        SettingCommandField(
            textFieldValue = commandText.value,
            onValueChange = remember { { value: TextFieldValue -> commandText.value = value } },
            commandIndex = cursorIndex.intValue,
            actions = CommandFieldActions(
                focusManager = focusManager,
                onSubmit = onSubmit,
                hint = hintText,
                focusedState = isFocusedState,
                onDismiss = onDismiss,
                screenViewModel = viewModel,
                onLabel = titleText,
                keySuffix = subtitleText,
                headerText = placeholder,
                onConfirm = onConfirm,
                errorText = errorText,
                errorState = isErrorState,
                unitText = unitText,
                enabledState = isEnabledState,
                onValueChanged = onValueChange,
                context = context,
                commandValue = commandText,
                cursorIndex = cursorIndex
            ),
            modifier = fieldModifier
        )
    }
}

/** What the settings command field shows and calls, handed to it as one. */
internal class CommandFieldActions(
    val focusManager: FocusManager,
    val onSubmit: () -> Unit,
    val hint: String,
    val focusedState: MutableState<Boolean>,
    val onDismiss: () -> Unit,
    val screenViewModel: MainViewModel,
    val onLabel: String,
    val keySuffix: String,
    val headerText: String,
    val onConfirm: () -> Unit,
    val errorText: String,
    val errorState: MutableState<Boolean>,
    val unitText: String,
    val enabledState: MutableState<Boolean>,
    val onValueChanged: (String) -> Unit,
    val context: Context,
    val commandValue: MutableState<TextFieldValue>,
    val cursorIndex: MutableIntState,
)

/** The one-line command field: Done submits the command and drops the focus. */
@Composable
internal fun SettingCommandField(
    textFieldValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    commandIndex: Int,
    actions: CommandFieldActions,
    modifier: Modifier = Modifier,
) {
    /**
     * The flag is read once so that supportingText and isError always agree within one
     * composition. Reading the state here also makes this composable recompose whenever the flag
     * changes.
     */
    val isError = actions.errorState.value
    /**
     * Each edit updates the local value first and then reports the plain text. For example, typing
     * "12" stores TextFieldValue("12") with its cursor at 2 and passes "12" to onValueChanged. On
     * Done, onSubmit runs before clearFocus, which then triggers onFocusChanged and sets
     * focusedState to false. When there is no error, supportingText is null, so no supporting line
     * is shown.
     */
    OutlinedTextField(
        value = textFieldValue,
        onValueChange = {
            onValueChange(it)
            actions.onValueChanged(it.text)
        },
        modifier = modifier.onFocusChanged { actions.focusedState.value = it.isFocused },
        enabled = actions.enabledState.value,
        label = { Text(actions.onLabel) },
        placeholder = { Text(actions.hint) },
        suffix = { Text(actions.unitText) },
        supportingText = if (isError) ({ Text(actions.errorText) }) else null,
        isError = isError,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            actions.onSubmit()
            actions.focusManager.clearFocus()
        }),
    )
}
