/*
 * Wraps one setting command so that invoking it renders a Prompt whose content is
 * settingCommandListItem, built from the stored inset, command and model.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.common.Prompt
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import androidx.compose.ui.unit.dp

internal class SettingScreenCommandList(private val inset: Float, private val model: MainViewModel, private val command: String) {
    @Composable
    operator fun invoke(contentDescription: Boolean) {
        // The inset is held as a raw Float and converted to dp only here.
        Prompt { settingCommandListItem(inset.dp, contentDescription, command, model) }
    }
}
