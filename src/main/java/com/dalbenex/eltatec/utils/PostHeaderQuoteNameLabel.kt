/*
 * Shows the header's quote name as Compose text via a tagged string resource; unlike the nickname
 * labels, a blank quoteName gets no fallback.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

internal class PostHeaderQuoteNameLabel(private val header: DynamicLayoutNode.PostHeader) {
    @Composable
    operator fun invoke() {
        Text(
            stringResource(
                R.string.dynamic_layout_quote_name_with_tag,
                header.quoteName,
            ),
        )
    }
}
