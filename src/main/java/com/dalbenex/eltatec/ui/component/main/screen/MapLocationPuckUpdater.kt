/*
 * Keeps the map view's location component on the given provider. The built-in puck is enabled only
 * when no custom avatar puck is used and a map location exists, is visible and is allowed.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.locationcomponent.location
import com.dalbenex.eltatec.location.UnifiedMapLocationProvider

/**
 * 動的 state を private val として持ち、`update(mapView)` を [MapEffect] から呼ぶだけの 1 関数クラス。
 */
internal class MapLocationPuckUpdater(
    private val mapLocationProvider: UnifiedMapLocationProvider,
    private val usesCustomAvatarPuck: Boolean,
    private val hasMapLocation: Boolean,
    private val isVisible: Boolean,
    private val mapLocationAllowed: Boolean,
) {
    fun update(view: MapView) {
        // プロバイダが別インスタンスのときだけ差し替える
        if (view.location.getLocationProvider() !== mapLocationProvider) {
            view.location.setLocationProvider(mapLocationProvider)
        }
        view.location.updateSettings {
            // If any one of these conditions is false, the built-in puck is turned off.
            enabled = !usesCustomAvatarPuck && hasMapLocation && isVisible && mapLocationAllowed
        }
    }
}
