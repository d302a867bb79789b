package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.maps.MapView
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene
import com.dalbenex.eltatec.ui.component.theme.SolarPhase

/**
 * Re-attaches the character scene to the view's map when the map instance has changed,
 * otherwise only syncs its layer, then applies the solar phase.
 *
 * @param view MapView whose map the scene renders on
 * @param scene CharacterScene to update
 * @param phase SolarPhase to apply as lighting
 */
internal suspend fun CharacterSceneSolarPhaseUpdate(
    view: MapView,
    scene: CharacterScene,
    phase: SolarPhase,
) {
    val mapboxMap = view.getMapboxMap()
    // Identity check: a different map instance means the layer belongs to another style and must
    // move.
    if (scene.map === mapboxMap) {
        scene.syncLayer()
    } else {
        // Removed while scene.map still points at the old map, so it comes off that map.
        scene.removeLayer()
        scene.map = mapboxMap
        scene.syncLayer()
    }
    scene.solarPhase = phase
    // Lighting reaches the layer only if syncLayer left one attached.
    scene.layer?.lighting = phase
}
