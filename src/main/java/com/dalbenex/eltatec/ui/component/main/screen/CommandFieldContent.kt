package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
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
     * Declared as operator invoke so an instance can be called like a composable, e.g.
     * content(modifier). Reading commandText.value and cursorIndex.intValue here makes any change
     * to those states recompose this call.
     */
    @Composable
    operator fun invoke(fieldModifier: Modifier) {
        // The field's own update lambda only writes the new TextFieldValue into commandText and is
        // remembered so it keeps one identity across recompositions. The String callback
        // onValueChange goes separately through actions as onValueChanged, and the state holders
        // are passed whole so the field can write them.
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
