/*
 * Handles a keyboard action on a tag text field: any non-empty text is added as a user tag through
 * the view model, then the field is emptied and the focus flag cleared. Both kind values run the
 * same steps.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.addUserTag

class KeyboardActionHandler(
    val model: MainViewModel,
    val textState: MutableState<TextFieldValue>,
    val focusState: MutableState<Boolean>,
    val kind: Int,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(receiver: KeyboardActionScope) {
        when (kind) {
            0 -> {
                // Empty text adds no tag, but the field and flag are still reset.
                if (textState.value.text != "") {
                    model.addUserTag(textState.value.text)
                }
                // A fresh TextFieldValue clears the text and puts the cursor back at 0.
                textState.value = TextFieldValue()
                focusState.value = false
            }
            else -> {
                if (textState.value.text != "") {
                    model.addUserTag(textState.value.text)
                }
                textState.value = TextFieldValue()
                focusState.value = false
            }
        }
    }
}
