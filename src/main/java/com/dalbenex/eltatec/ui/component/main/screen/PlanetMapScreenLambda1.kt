/*
 * Holds an empty MapCompassScope lambda, so this compass slot adds no content of its own.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import com.mapbox.maps.extension.compose.ornaments.compass.MapCompassScope

internal object PlanetMapScreenLambda1 {
    val instance: @Composable MapCompassScope.() -> Unit = {}
}
