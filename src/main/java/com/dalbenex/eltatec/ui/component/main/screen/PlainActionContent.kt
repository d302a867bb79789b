package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.eltatec.ui.component.main.screen.OptionSelectAction

internal class PlainActionContent(
    private val onSelectIndex: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Keyed on onSelectIndex, so a new callback builds a new click action; otherwise the same
        // one is reused.
        showPlainAction(
            label = stringResource(id = R.string.settings),
            onClick = remember(onSelectIndex) { OptionSelectAction(onSelectIndex, 4) },
        )
    }
}
