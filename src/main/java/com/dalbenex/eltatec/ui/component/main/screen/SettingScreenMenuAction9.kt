package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.eltatec.ui.component.main.screen.MainScreenActions

/**
 * Same as SettingScreenMenuAction5 except for action code 4 and label unlockConfirmLabel. A new
 * MainScreenActions is built on every recomposition, unlike the remembered reset action.
 */
internal class SettingScreenMenuAction9(
    private val mainViewModel: MainViewModel,
    private val dialogState: MutableState<Boolean>,
    private val textState: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = MainScreenActions(mainViewModel, dialogState, textState, 4),
            colors = ButtonDefaults.buttonColors(
                containerColor = FcColors.muted,
                contentColor = FcColors.surface
            ),
            content = SettingScreenComposables.unlockConfirmLabel
        )
    }
}
