/*
 * Renders a button with the same colours as the reset button. Its click runs a BooleanStateSetter
 * that is built once from showState and 7.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.BooleanStateSetter

@Composable
fun SettingScreenToggleButton(
    showState: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    // Remembered without keys, so it keeps the first showState. The unchecked cast to a
    // no-argument function throws at composition if the setter's class does not implement that
    // type.
    Button(
        onClick = remember { BooleanStateSetter(showState, 7) as () -> Unit },
        colors = ButtonDefaults.buttonColors(
            containerColor = FcColors.onSurface,
            contentColor = FcColors.surface
        ),
        content = content
    )
}
