// Stand-in for the Mapbox Maps Compose extension v11 Standard style (not served here): loads the
// Standard style into the map and sets its "basemap" import configuration from the state.
package com.mapbox.maps.extension.compose.style.standard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.mapbox.bindgen.Value
import com.mapbox.maps.Style
import com.mapbox.maps.extension.compose.LocalMapHolder
import com.mapbox.maps.extension.compose.style.BooleanValue

/**
 * Loads the Standard style once for each map holder. After each composition it writes each
 * non-null configuration value of the state into the style's "basemap" import, and a null value
 * leaves that import setting as it was.
 */
data class ThemeValue(val value: Value) {
    companion object {
        val DEFAULT = ThemeValue(Value("default"))
        val FADED = ThemeValue(Value("faded"))
        val MONOCHROME = ThemeValue(Value("monochrome"))
    }
}

data class LightPresetValue(val value: Value) {
    companion object {
        val DAY = LightPresetValue(Value("day"))
        val DAWN = LightPresetValue(Value("dawn"))
        val DUSK = LightPresetValue(Value("dusk"))
        val NIGHT = LightPresetValue(Value("night"))
    }
}

class StandardStyleConfigurationState {
    var theme: ThemeValue? by mutableStateOf(null)
    var lightPreset: LightPresetValue? by mutableStateOf(null)
    var showPlaceLabels: BooleanValue? by mutableStateOf(null)
    var showAdminBoundaries: BooleanValue? by mutableStateOf(null)
}

class StandardStyleState {
    val configurationsState = StandardStyleConfigurationState()
}

@Composable
fun rememberStandardStyleState(init: StandardStyleState.() -> Unit = {}): StandardStyleState =
    remember { StandardStyleState().apply(init) }

@Composable
fun MapboxStandardStyle(standardStyleState: StandardStyleState = rememberStandardStyleState()) {
    val holder = LocalMapHolder.current ?: return
    LaunchedEffect(holder) { holder.mapView.mapboxMap.loadStyle(Style.STANDARD) }
    val style = holder.style ?: return
    val config = standardStyleState.configurationsState
    val values = mapOf(
        "theme" to config.theme?.value, "lightPreset" to config.lightPreset?.value,
        "showPlaceLabels" to config.showPlaceLabels?.value, "showAdminBoundaries" to config.showAdminBoundaries?.value,
    )
    SideEffect {
        values.forEach { (name, value) -> if (value != null) style.setStyleImportConfigProperty("basemap", name, value) }
    }
}
