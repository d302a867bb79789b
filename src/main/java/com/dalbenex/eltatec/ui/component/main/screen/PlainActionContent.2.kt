package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/**
 * The lambda calls model.onPlainAction only when invoked, not during composition.
 */
@Composable
internal fun PlainActionContent(model: MainViewModel) {
    showPlainAction(
        label = stringResource(R.string.說明_대괄호_방_정보_대괄호),
        action = { model.onPlainAction() },
    )
}
