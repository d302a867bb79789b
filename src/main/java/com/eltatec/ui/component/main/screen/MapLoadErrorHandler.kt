/*
 * Sets the given visibility state to false on any Mapbox map loading error, whatever its details.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import com.mapbox.maps.MapLoadingError
import com.mapbox.maps.MapLoadingErrorCallback

class MapLoadErrorHandler(
    private val visibleState: MutableState<Boolean>
) : MapLoadingErrorCallback {
    override fun run(it: MapLoadingError) {
        visibleState.value = false
    }
}
