// Stand-in for the Mapbox Maps SDK v11 feature-state delegate (not served here). DefaultImpls
// holds the answers to its feature-state calls: an error is logged, success needs nothing.
package com.mapbox.maps.plugin.delegates

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None

interface MapFeatureStateDelegate {
    object DefaultImpls {
        private fun logError(call: String, result: Expected<String, None>) {
            result.error?.let { com.mapbox.common.Log.error("$call failed: $it", "MapFeatureStateDelegate") }
        }

        @JvmStatic fun a(result: Expected<String, None>) = logError("setFeatureState", result)
        @JvmStatic fun b(result: Expected<String, None>) = logError("removeFeatureState", result)
        @JvmStatic fun c(result: Expected<String, None>) = logError("resetFeatureStates", result)
    }
}
