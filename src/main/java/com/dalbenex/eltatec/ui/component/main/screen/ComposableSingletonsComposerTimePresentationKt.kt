/*
 * Holds one composable lambda that draws the rounded Add icon tinted with FcColors.surface. Its
 * content description comes from the compose_add_time string resource, so accessibility services
 * can announce it.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors

internal object ComposableSingletonsComposerTimePresentationKt {
    val `lambda-1`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Add,
            contentDescription = stringResource(R.string.compose_add_time),
            tint = FcColors.surface
        )
    }
}
