/*
 * Shows the post header's author label as Compose text, choosing among three string resources by
 * the recommending flag and blank nicknames.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

internal class PostHeaderNicknameLabel(
    private val header: DynamicLayoutNode.PostHeader,
    private val context: DynamicLayoutRenderContext,
) {
    @Composable
    operator fun invoke() {

        // Recommending headers fall back to the user code, never the context nickname.
        val label = if (header.recommending) {
            stringResource(
                R.string.dynamic_layout_nickname_with_tag,
                header.nickname.ifBlank { header.userCode },
            )
        } else if (header.nickname.isBlank() && context.nickname.isBlank()) {
            stringResource(R.string.dynamic_layout_anonymous)
        } else {
            stringResource(
                R.string.dynamic_layout_nickname_only,
                header.nickname.ifBlank { context.nickname },
            )
        }

        Text(label)
    }
}
