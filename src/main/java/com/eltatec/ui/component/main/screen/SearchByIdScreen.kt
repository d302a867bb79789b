/*
 * Shows a single-line input that passes its text to the shared MainViewModel's onSearchById when
 * the keyboard's Done action fires, then clears focus. The isShow flag controls focus. When it is
 * true, a launched effect keeps trying to focus the field and opens the soft keyboard once that
 * works. When it is false, focus is cleared. The typed text is held in remembered local state, and
 * the leading icon button sets the view model's current screen to the chat list.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcTextField
import com.dalbenex.eltatec.utils.clearFocusOnKeyboardDismissDefault
import kotlinx.coroutines.delay

@Composable
fun SearchByIDScreen(isShow : Boolean = false) {
    // viewModel() scopes this to the nearest ViewModelStoreOwner, so other screens under the same
    // owner share the instance.
    val mainViewModel : MainViewModel = viewModel()
    Column(
        modifier = Modifier
            .background(FcColors.background)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val focusManager = LocalFocusManager.current
        val focusRequester = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current
        // remember keeps the text across recompositions but not across configuration changes; it
        // starts empty.
        val textState = remember { mutableStateOf(TextFieldValue("")) }
        // Keyed on isShow, so the effect restarts, cancelling any running retry loop, only when
        // the flag changes.
        LaunchedEffect(isShow) {
            if (isShow) {
                // The field may not be attached yet, so retry requesting focus for a short while
                repeat(20) {
                    // Twenty attempts 50 ms apart give about one second; if every attempt fails,
                    // the keyboard is never shown.
                    delay(50)
                    // requestFocus throws while the requester is not attached to a node, so
                    // runCatching turns that into a failed attempt and the loop continues.
                    val result = runCatching { focusRequester.requestFocus() }
                    if (result.isSuccess) {
                        keyboardController?.show()
                        // Leaves the whole effect, so no further attempts run after the first
                        // success.
                        return@LaunchedEffect
                    }
                }
            } else {
                // Dropping focus when the screen is hidden keeps the field from holding focus
                // while not shown.
                focusManager.clearFocus()
            }
        }

        // Each edit copies only the new string into the existing TextFieldValue, so the previous
        // selection is kept.
        FcTextField(
            value = textState.value.text,
            onValueChange = { value ->
                textState.value = textState.value.copy(text = value)
            },
            modifier = Modifier
                .padding(
                    top = FcSpacing.tight,
                )
                .padding(horizontal = 12.dp)
                .fillMaxWidth()
                .height(48.dp)
                .clearFocusOnKeyboardDismissDefault(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    mainViewModel.onSearchById(textState.value.text)
                    focusManager.clearFocus()
                },
            ),
            textStyle = textStyle(
                fontSemantic = FcTextStyle.BOLD,
            ).copy(color = FcColors.onSurface),
            singleLine = true,
            containerColor = Color.Transparent,
            leadingIcon = {
                IconButton(
                    onClick = { mainViewModel.currentScreen = MainScreen.ChatList }
                ) {}
            },
            focusRequester = focusRequester
        )
    }
}
