package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

/** Labels of the settings screen: the youth-mode password dialog's buttons and the number field's placeholder. */
internal object SettingScreenComposables {
    /** The confirm button that locks youth mode with the entered password. */
    val lockConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_ok))
    }

    /** The dismiss button, which clears the entry and closes the dialog. */
    val dismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /** The number field's placeholder. */
    val numberPlaceholder: @Composable () -> Unit = {
        Text("0")
    }

    /** The confirm button that unlocks youth mode when the password matches. */
    val unlockConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.common_ok))
    }
}

/** The label of a tag's menu item, which deletes the tag. */
internal val tagDeleteLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.delete))
}

/** The placeholder of the tag sheet's field, shown while it is empty. */
internal val tagFieldPlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.bottom_sheet_hint))
}
