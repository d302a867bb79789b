/*
 * Provides small composable building blocks for the main screen: text-button actions and a status
 * line with an optional progress ring. The button helper underlies both action entries: a
 * composable object for settings that forwards through OptionSelectAction, and a function bound to
 * the model's plain action.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.eltatec.ui.component.main.screen.OptionSelectAction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

internal class PlainActionContent(
    private val onSelectIndex: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Remember is keyed on onSelectIndex, so a new callback rebuilds the action and an
        // unchanged one reuses it.
        showPlainAction(
            label = stringResource(id = R.string.settings),
            onClick = remember(onSelectIndex) { OptionSelectAction(onSelectIndex, 4) },
        )
    }
}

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
    // Wrapping onClick lets callers pass actions with any return type; the result is dropped.
    TextButton(onClick = { onClick() }) { Text(label) }
}

/**
 * A status line: [text], led by a small progress ring while [busy]. A [contentDescription] replaces
 * what accessibility reads for the line.
 */
@Composable
internal fun showBusyStatus(text: String, busy: Boolean, modifier: Modifier = Modifier, contentDescription: String? = null) {
    // With no contentDescription the modifier passes through unchanged, so accessibility reads the
    // Text itself.
    Row(
        modifier = if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription },
        horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 16dp ring sits before the text, spaced by FcSpacing.tight; when busy is false, only
        // the text shows.
        if (busy) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Text(text)
    }
}
