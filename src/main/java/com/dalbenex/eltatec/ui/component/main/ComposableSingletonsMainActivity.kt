/*
 * Keeps three composable lambdas as single shared instances: one that renders optional content,
 * and two RowScope labels that each show a resource string.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsMainActivity {
    /**
     * When content is null the safe call skips invoke, so nothing is drawn and no error is raised.
     */
    val lambda1: @Composable (content: (@Composable () -> Unit)?) -> Unit = { content: (@Composable () -> Unit)? ->
        content?.invoke()
    }
    val lambda2: @Composable RowScope.() -> Unit = {
        Text(stringResource(2131952856))
    }
    val lambda3: @Composable RowScope.() -> Unit = {
        Text(stringResource(2131951958))
    }
}
