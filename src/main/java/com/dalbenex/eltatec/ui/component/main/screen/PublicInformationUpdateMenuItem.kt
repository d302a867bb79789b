/*
 * Builds a dropdown menu item for one tag. Its label comes from SettingsText, and its click
 * handler is a TagDismissAction built from the view model, the tag, the caller's Boolean state and
 * 0.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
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
        // The TagDismissAction is cast to a no-argument function, so it has to be usable as () ->
        // Unit for the click to be wired.
        FcDropdownMenuItem(
            text = SettingsText.Dropdown.updateInformationLabel,
            onClick = TagDismissAction(model, tag, state, 0) as () -> Unit

        )
    }
}

/** Labels of the public information page. */
internal object SettingsText {
    object Dropdown {
        /** A tag's menu item, which removes the tag. */
        val updateInformationLabel: @Composable () -> Unit = { Text(stringResource(R.string.delete)) }
    }
}
