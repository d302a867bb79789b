/*
 * Shows the label for thread review actions: the offer_retraction string when isRetract is true,
 * otherwise the offer_revision string, with no explicit style.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

internal class ThreadReviewActionsLabelContent(
    private val isRetract: Boolean
) {
    @Composable
    operator fun invoke() {
        Text(
            if (isRetract) stringResource(id = R.string.offer_retraction)
            else stringResource(id = R.string.offer_revision)
        )
    }
}
