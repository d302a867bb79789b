/*
 * Renders a numeric entry section for a settings dialog: a prompt string, an 8dp gap, and a
 * single-line outlined text field bound to valueState. The field always shows valueState.value, so
 * the visible text changes only when the onValueChange handler writes to that state. Edits are
 * routed through MainScreenStateSetter with code 17 rather than assigned directly.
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

internal class SettingScreenMenuField7(
    private val valueState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The prompt comes from the adsRegisterRequest string resource.
            Text(text = stringResource(id = R.string.adsRegisterRequest))
            Spacer(modifier = Modifier.height(8.dp))
            // The setter is remembered without keys. It is therefore created once for this
            // composition position and reused on every recomposition. KeyboardType.Number only
            // selects the soft keyboard layout and does not stop pasted or hardware-typed
            // non-digit characters from reaching the setter.
            OutlinedTextField(
                value = valueState.value,
                onValueChange = remember { MainScreenStateSetter(valueState, 17) }
,
                placeholder = SettingScreenComposables.numberPlaceholder,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = FcColors.muted, unfocusedBorderColor = MaterialTheme.colorScheme.onSurface)
            )
        }
    }
}
