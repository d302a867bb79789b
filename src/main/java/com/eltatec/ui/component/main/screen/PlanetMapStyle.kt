package com.eltatec.ui.component.main.screen

import com.mapbox.maps.extension.compose.style.standard.LightPresetValue
import com.mapbox.maps.extension.compose.style.standard.ThemeValue
import com.dalbenex.eltatec.ui.component.theme.SolarPhase

/**
 * Maps a solar phase to the Mapbox Standard style light preset.
 */
internal fun SolarPhase.toLightPreset(): LightPresetValue =
    when (this) {
        SolarPhase.DAY -> LightPresetValue.DAY
        // Golden hour always maps to DAWN and blue hour to DUSK, morning or evening.
        SolarPhase.GOLDEN_HOUR -> LightPresetValue.DAWN
        SolarPhase.BLUE_HOUR -> LightPresetValue.DUSK
        SolarPhase.NIGHT -> LightPresetValue.NIGHT
    }

/**
 * Maps a solar phase to the Mapbox Standard style theme.
 */
internal fun SolarPhase.toThemeValue(): ThemeValue =
    when (this) {
        // Golden hour shares the day theme, though its light preset differs from day's.
        SolarPhase.DAY, SolarPhase.GOLDEN_HOUR -> ThemeValue.FADED
        SolarPhase.BLUE_HOUR -> ThemeValue.DEFAULT
        SolarPhase.NIGHT -> ThemeValue.MONOCHROME
    }
