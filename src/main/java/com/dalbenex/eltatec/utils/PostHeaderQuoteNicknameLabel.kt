/*
 * Shows the quoted author as Compose text via a tagged string resource, using the quote nickname
 * or, when that is blank, the quote user code.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

internal class PostHeaderQuoteNicknameLabel(
    private val header: DynamicLayoutNode.PostHeader,
) {
    @Composable
    operator fun invoke() {
        Text(
            stringResource(
                R.string.dynamic_layout_quote_nickname_with_tag,
                header.quoteNickname.ifBlank { header.quoteUserCode },
            ),
        )
    }
}
