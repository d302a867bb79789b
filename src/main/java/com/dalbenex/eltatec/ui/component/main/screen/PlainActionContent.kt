package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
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

/**
 * The lambda calls model.onPlainAction only when invoked, not during composition.
 */
@Composable
internal fun PlainActionContent(model: MainViewModel) {
    showPlainAction(
        label = stringResource(R.string.說明_대괄호_방_정보_대괄호),
        onClick = { model.onPlainAction() },
    )
}

/** A plain text action: [label] as a text button that runs [onClick]. */
@Composable
internal fun showPlainAction(label: String, onClick: () -> Any?) {
    TextButton(onClick = { onClick() }) { Text(label) }
}
