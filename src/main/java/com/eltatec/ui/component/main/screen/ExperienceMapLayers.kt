/*
 * Treats a map source as ready once it exists or the style has loaded.
 */
package com.eltatec.ui.component.main.screen

import com.mapbox.maps.MapboxMap

internal fun MapboxMap.isSourceReady(sourceId: String): Boolean =
    styleSourceExists(sourceId) || isStyleLoaded()
