/*
 * Shows a title above a single-line outlined text field that is bound to a string state and uses a
 * number keyboard. The field always displays state.value. Each edit goes to a
 * MainScreenStateSetter built from the state and 16, so the state changes only through that
 * setter. The border is muted when the field is focused and onSurface when it is not.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.MainScreenStateSetter

@Composable
fun SettingScreenNumberInput(
    state: MutableState<String>,
    placeholder: @Composable () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title always comes from the group_size_title resource, whatever placeholder is
        // passed in.
        Text(text = stringResource(R.string.group_size_title))
        Spacer(Modifier.height(8.dp))
        // The setter is remembered without keys, so it keeps the first state object. A later call
        // with a different MutableState would still write to the original. The Number keyboard
        // type only chooses the soft keyboard layout and does not restrict pasted text.
        OutlinedTextField(
            value = state.value,
            onValueChange = remember { MainScreenStateSetter(state, 16) }
,
            placeholder = placeholder,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = FcColors.muted,
                unfocusedBorderColor = MaterialTheme.colorScheme.onSurface
            )
        )
    }
}
