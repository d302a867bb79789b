package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

/** Button labels of the settings screen's youth-mode password dialog. */
internal object SettingScreenComposables {
    /** The dismiss button, which clears the entry and closes the dialog. */
    val lambda6: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
}
