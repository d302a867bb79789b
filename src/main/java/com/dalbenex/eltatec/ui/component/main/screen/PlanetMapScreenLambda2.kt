/*
 * Shows the localized map attribution disclaimer in FcColors.onSurface, kept as one lambda in the
 * object's instance so every reader shares it.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors

internal object PlanetMapScreenLambda2 {
    val instance: @Composable () -> Unit = {
        Text(stringResource(R.string.map_attribution_disclaimer), color = FcColors.onSurface)
    }
}
