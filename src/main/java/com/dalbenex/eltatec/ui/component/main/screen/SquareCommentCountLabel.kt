/*
 * Composable content that shows a single text label whose string resource is formatted with the
 * given comment count.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

private class SquareCommentCountLabel(
    private val count: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The count is supplied as the format argument, so the resource's placeholder receives it
        // on every composition.
        Text(
            text = stringResource(
                R.string.action_comment_with_count,
                count
            )
        )
    }
}
