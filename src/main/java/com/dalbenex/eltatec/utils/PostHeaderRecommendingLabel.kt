/*
 * Shows the recommend action label as Compose text.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

internal class PostHeaderRecommendingLabel(private val header: DynamicLayoutNode.PostHeader) {

    @Composable
    operator fun invoke() {
        // While recommending, the header's text content fills the template; otherwise a fixed
        // label without arguments is shown.
        val label = if (header.recommending) {
            stringResource(R.string.dynamic_layout_recommending, header.textContent)
        } else {
            stringResource(R.string.dynamic_layout_recommend)
        }
        Text(label)
    }
}
