/*
 * A zero-argument action whose mode picks the screen event it handles. Modes 0 and 2 close flags
 * and open a fixed item by id, mode 1 submits typed text, mode 3 locks with a password and any
 * other mode unlocks. The two MutableState arguments hold different types per mode and are cast
 * unchecked, so a caller must pass states that match the mode.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.ui.component.main.MainViewModel

class MainScreenActions(
    private val viewModel: MainViewModel,
    private val textState: MutableState<*>,
    private val dialogState: MutableState<*>,
    private val mode: Int
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (mode) {
            // Unlike mode 2, this mode clears dialogState to null rather than false.
            0 -> {
                (textState as MutableState<Boolean>).value = false
                (dialogState as MutableState<Any?>).value = null
                viewModel.openById("5f69ba696cec660345298967")
            }
            1-> {
                val fieldState = textState as MutableState<TextFieldValue>
                // The field is emptied and the flag reset only when submitText returns true, so
                // rejected text stays on screen for editing.
                if(viewModel.submitText(fieldState.value.text,
                        null)){
                    fieldState.value = TextFieldValue("")
                    (dialogState as MutableState<Boolean>).value = false
                }
            }
            2 -> {
                (textState as MutableState<Boolean>).value = false
                (dialogState as MutableState<Boolean>).value = false
                viewModel.openById("5f69ba696cec660345298967")
            }
            3 -> {
                val passwordState = dialogState as MutableState<String>
                passwordState.value.let {
                    // An empty entry never locks the view model. The entry field is emptied in
                    // either case.
                    if (passwordState.value.isNotEmpty()) {
                        // The password is stored before setLocked(true) runs, so it is already set
                        // when the view model becomes locked.
                        viewModel.password = passwordState.value
                        viewModel.setLocked(true)
                        (textState as MutableState<Boolean>).value = false
                    }
                    passwordState.value = ""
                }
            }
            else-> {
                val passwordState = dialogState as MutableState<String>
                passwordState.value.let {
                    // Unlocks only when the entered password matches the stored one
                    if (passwordState.value == viewModel.password) {
                        viewModel.setLocked(false)
                        // The stored password is cleared after a successful unlock. A mismatching
                        // entry leaves the lock and password untouched and only empties the field.
                        viewModel.password = ""
                        (textState as MutableState<Boolean>).value = false
                    }
                    passwordState.value = ""
                }
            }
        }
    }

}
