/*
 * Renders the Mapbox Standard map style, configured by the given StandardStyleState.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import com.mapbox.maps.extension.compose.style.standard.MapboxStandardStyle
import com.mapbox.maps.extension.compose.style.standard.StandardStyleState

@Composable
fun StandardStyleContent(styleState: StandardStyleState) {
    MapboxStandardStyle(standardStyleState = styleState)
}
