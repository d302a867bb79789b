/*
 * Holds two shared RowScope composable lambdas, each drawing one Text whose string comes from a
 * fixed numeric resource id.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsEventShareHost {
    /**
     * Both labels resolve their string at composition time through stringResource, so the text
     * follows the current configuration's locale.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        Text(stringResource(2131952405))
    }
    val lambda2: @Composable RowScope.() -> Unit = {
        Text(stringResource(2131951958))
    }
}
