/*
 * Shows the localized map camera orbit title in FcColors.onSurface, kept as one lambda in the
 * object's instance so every reader shares it.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors

internal object PlanetMapScreenLambda10 {
    val instance: @Composable () -> Unit = {
        Text(stringResource(R.string.map_camera_orbit_title), color = FcColors.onSurface)
    }
}
