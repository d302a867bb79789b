/*
 * Builds the Mapbox inputs for the playback map. A style JSON imports Mapbox Standard with a
 * config chosen by solar phase. It also declares two GeoJSON sources and three line layers that
 * share one accent color. cameraOptions separately turns a PlaybackCamera into padded
 * CameraOptions. buildStyleJson calls basemapConfig, backgroundColor and lineLayer, and each of
 * these depends only on its arguments, so no state is shared between calls.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.ui.graphics.toArgb
import com.google.gson.Gson
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalettes

/**
 * The basemap config: theme and light preset follow the solar phase, place labels
 * and admin boundaries are off.
 */
internal fun basemapConfig(phase: SolarPhase): Map<String, Any> {
    // DAY and GOLDEN_HOUR share the faded theme and differ only in light preset. The when has no
    // else branch, so adding a SolarPhase value stops compilation until it is mapped here and in
    // the preset below.
    val theme = when (phase) {
        SolarPhase.DAY -> "faded"
        SolarPhase.GOLDEN_HOUR -> "faded"
        SolarPhase.BLUE_HOUR -> "default"
        SolarPhase.NIGHT -> "monochrome"
    }
    // The preset is picked independently of the theme, so each phase gets its own lighting even
    // where themes coincide.
    val preset = when (phase) {
        SolarPhase.DAY -> "day"
        SolarPhase.GOLDEN_HOUR -> "dawn"
        SolarPhase.BLUE_HOUR -> "dusk"
        SolarPhase.NIGHT -> "night"
    }
    // Place labels and admin boundaries are turned off for every phase. Only the theme and light
    // preset vary.
    return mapOf(
        "theme" to theme,
        "lightPreset" to preset,
        "showPlaceLabels" to false,
        "showAdminBoundaries" to false,
    )
}

/** Camera options for [camera], padded by the viewport's top and bottom insets scaled by [density]. */
fun cameraOptions(camera: PlaybackCamera, viewport: PlaybackViewport, density: Double): CameraOptions =
    CameraOptions.Builder()
        .center(camera.center.toPoint())
        .zoom(camera.zoom)
        .pitch(camera.pitch)
        .bearing(camera.bearing)
        .padding(EdgeInsets(viewport.top * density, 0.0, viewport.bottom * density, 0.0))
        .build()

/**
 * The playback-path source holds the route as a LineString only when the script is playable and
 * has no tracks. Otherwise it holds an empty MultiPoint, and the two path layers draw nothing. The
 * coordinates are written lng first, as GeoJSON requires. The playback-tracks source starts as an
 * empty FeatureCollection. Layers render in list order, so the tracks line sits above both path
 * passes.
 */
fun buildStyleJson(script: PlaybackScript, phase: SolarPhase): String {
    // Masking with 0xffffff drops the alpha byte, and %06x zero-pads the rest to six lowercase hex
    // digits. For example, 0xFF0A0B0C becomes "#0a0b0c".
    val accent = String.format("#%06x", 0xffffff and backgroundColor(phase))
    return Gson().toJson(
        mapOf(
            "version" to 8,
            "imports" to listOf(
                mapOf(
                    "id" to "basemap",
                    "url" to "mapbox://styles/mapbox/standard",
                    "config" to basemapConfig(phase),
                ),
            ),
            "sources" to mapOf(
                "playback-tracks" to mapOf(
                    "type" to "geojson",
                    "data" to mapOf(
                        "type" to "FeatureCollection", "features" to emptyList<Any>(),
                    ),
                ),
                "playback-path" to mapOf(
                    "type" to "geojson",
                    "lineMetrics" to true,
                    "data" to mapOf(
                        "type" to "Feature",
                        "properties" to emptyMap<String, Any>(),
                        "geometry" to (
                            if (script.playable && script.tracks.isEmpty())
                                mapOf(
                                    "type" to "LineString",
                                    "coordinates" to script.path.map { listOf(it.place.lng, it.place.lat) },
                                )
                            else mapOf("type" to "MultiPoint", "coordinates" to emptyList<Any>())
                        ),
                    ),
                ),
            ),
            // The path is drawn in the accent color with a blurred wide pass underneath.
            "layers" to listOf(
                lineLayer(accent, "playback-glow", wide = true),
                lineLayer(accent, "playback-line", wide = false),
                mapOf(
                    "id" to "playback-tracks-line",
                    "type" to "line",
                    "source" to "playback-tracks",
                    "layout" to mapOf("line-cap" to "round", "line-join" to "round"),
                    "paint" to mapOf(
                        "line-color" to accent,
                        "line-width" to 4,
                        "line-opacity" to 0.85,
                        "line-emissive-strength" to 1,
                    ),
                ),
            ),
        ),
    )
}

/** Line color: the palette's advance color by day, a fixed orange otherwise. */
fun backgroundColor(phase: SolarPhase): Int = when (phase) {
    // Blue hour and night share one fixed ARGB constant. toInt keeps the Long literal's low 32
    // bits, so the result is a negative Int.
    SolarPhase.NIGHT -> 0xFFFF9500.toInt()
    SolarPhase.BLUE_HOUR -> 0xFFFF9500.toInt()
    SolarPhase.DAY, SolarPhase.GOLDEN_HOUR -> {
        // The palette color is packed into an ARGB Int so buildStyleJson can mask it into the hex
        // accent.
        SolarThemePalettes.basePalette(
            phase
        ).advance.toArgb()
    }
}

/**
 * The wide flag switches between the blurred, translucent glow pass and the sharp opaque pass.
 * line-trim-offset is given in fractions of line length, which relies on lineMetrics being enabled
 * on the playback-path source.
 */
private fun lineLayer(accent: String, id: String, wide: Boolean): Map<String, Any> = mapOf(
    "id" to id,
    "type" to "line",
    "source" to "playback-path",
    "layout" to mapOf("line-cap" to "round", "line-join" to "round"),
    "paint" to mapOf(
        "line-color" to accent,
        "line-width" to (if (wide) 14 else 5),
        "line-blur" to (if (wide) 8 else 0),
        "line-opacity" to (if (wide) 0.35 else 1),
        "line-emissive-strength" to 1,
        "line-trim-offset" to listOf(0, 1),
    ),
)

/**
 * Mapbox points take longitude before latitude, matching the GeoJSON order above.
 */
fun PlaybackPlace.toPoint(): Point = Point.fromLngLat(lng, lat)
