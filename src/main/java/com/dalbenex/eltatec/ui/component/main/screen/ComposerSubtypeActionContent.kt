/*
 * Shows a single action that switches the composer between its two content subtypes and is
 * labelled by the current subtype.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class ComposerSubtypeActionContent(
    private val model: MainViewModel
) {
    @Composable
    operator fun invoke() {
        // The label uses the square text when the subtype is 1 and the news text otherwise. On
        // click, normal becomes square, and every other value, including unknown ones, becomes
        // normal.
        showPlainAction(
            label = stringResource(if (model.composerContentSubtype == 1) R.string.pm_content_square_button else R.string.pm_content_news_button),
            onClick = { model.selectComposerContentSubtype(if (model.composerContentSubtype == ComposerContentSubtypeNormal) ComposerContentSubtypeSquare else ComposerContentSubtypeNormal) }
        )
    }
}

/** Composer content subtypes: a plain (news) post and a square post. */
internal const val ComposerContentSubtypeNormal = 0
internal const val ComposerContentSubtypeSquare = 1
