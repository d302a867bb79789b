/*
 * Renders a confirm button in the muted container colour. Its click runs a StateResetThenCallback
 * built from showState and onConfirm, and the caller supplies the button content.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.StateResetThenCallback

@Composable
fun SettingScreenConfirmButton(
    onConfirm: () -> Unit,
    showState: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    // The wrapper is remembered with onConfirm as its only key, so passing a different showState
    // object alone keeps the old wrapper. Its invoke is handed to onClick as a bound reference.
    Button(
        onClick = remember(onConfirm) { StateResetThenCallback(showState, onConfirm) }::invoke,
        colors = ButtonDefaults.buttonColors(
            containerColor = FcColors.muted,
            contentColor = FcColors.surface
        ),
        content = content
    )
}
