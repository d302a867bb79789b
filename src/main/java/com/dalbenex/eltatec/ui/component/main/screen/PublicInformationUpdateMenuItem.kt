package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.websocket.Tag
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.eltatec.ui.component.main.screen.TagDismissAction

private class PublicInformationUpdateMenuItem(
    private val model: MainViewModel,
    private val tag: Tag,
    private val state: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // The click goes to TagDismissAction, which gets this item's tag and the menu's open flag
        // along with the model.
        FcDropdownMenuItem(
            text = SettingsText.Dropdown.updateInformationLabel,
            onClick = TagDismissAction(model, tag, state, 0) as () -> Unit

        )
    }
}
