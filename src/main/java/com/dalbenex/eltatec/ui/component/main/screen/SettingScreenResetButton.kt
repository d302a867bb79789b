/*
 * Renders a reset button in the onSurface container colour with surface-coloured content. Its
 * click runs a ResetStateAction built from the visibility state, the text state and 9.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.ResetStateAction

@Composable
fun SettingScreenResetButton(
    showState: MutableState<Boolean>,
    textState: MutableState<String>,
    content: @Composable RowScope.() -> Unit
) {
    // The action is remembered without keys, so it keeps the state objects from the first
    // composition. It is passed to onClick directly, so it must be a no-argument function type.
    Button(
        onClick = remember { ResetStateAction(showState, textState, 9) }
,
        colors = ButtonDefaults.buttonColors(
            containerColor = FcColors.onSurface,
            contentColor = FcColors.surface
        ),
        content = content
    )
}
