package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.ui.component.main.MainViewModel

// Enter outside of an IME composition is always consumed; only the first key-down submits.
internal fun Modifier.enterSubmitKeyHandler(textFieldValue: MutableState<TextFieldValue>, viewModel: ChatViewModel, onSubmitText: (String) -> Boolean, onSubmitMessage: (Message) -> Boolean, mainViewModel: MainViewModel, focusManager: FocusManager): Modifier = this.onPreviewKeyEvent { event -> if ((event.key != Key.Enter && event.key != Key.NumPadEnter) || textFieldValue.value.composition != null) false else { if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 0) submitInputFromState(textFieldValue, focusManager, viewModel, mainViewModel, onSubmitText, onSubmitMessage); true } }
