/*
 * Renders a dismiss button whose click runs ResetStateAction with code 10 over the caller's dialog
 * and text states. Its colours are onSurface for the container and surface for the content.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.ResetStateAction

internal class SettingScreenMenuReset6(
    private val dialogState: MutableState<Boolean>,
    private val textState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = remember {
                ResetStateAction(dialogState, textState, 10)

            },
            colors = ButtonDefaults.buttonColors(
                containerColor = FcColors.onSurface,
                contentColor = FcColors.surface
            ),
            content = SettingScreenComposables.dismissLabel
        )
    }
}
