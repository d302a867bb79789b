/*
 * Holds three composable lambdas that each look up a localized avatar menu description for copy,
 * save or preview and render it through AvatarMenuText.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

internal object ComposableSingletonsAvatarActionMenu {

    /**
     * The string is resolved during composition, so each lambda shows the text for the current
     * resources.
     */
    val lambda1: @Composable () -> Unit = {
        val text = stringResource(R.string.common_copy_avatar_desc)
        AvatarMenuText(text)
    }

    val lambda2: @Composable () -> Unit = {
        val text = stringResource(R.string.common_save_avatar_desc)
        AvatarMenuText(text)
    }

    val lambda3: @Composable () -> Unit = {
        val text = stringResource(R.string.common_preview_avatar_desc)
        AvatarMenuText(text)
    }
}
