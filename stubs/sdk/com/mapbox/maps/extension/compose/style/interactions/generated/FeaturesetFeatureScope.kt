// Stand-in for the Mapbox Maps Compose extension v11 (not served here). DefaultImpls holds the
// answers to the scope's feature-state calls: an error is logged, success needs nothing.
package com.mapbox.maps.extension.compose.style.interactions.generated

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None

interface FeaturesetFeatureScope {
    object DefaultImpls {
        private fun logError(call: String, result: Expected<String, None>) {
            result.error?.let { com.mapbox.common.Log.error("$call failed: $it", "FeaturesetFeatureScope") }
        }

        @JvmStatic fun a(result: Expected<String, None>) = logError("setFeatureState", result)
        @JvmStatic fun b(result: Expected<String, None>) = logError("removeFeatureState", result)
        @JvmStatic fun c(result: Expected<String, None>) = logError("resetFeatureStates", result)
        @JvmStatic fun d(result: Expected<String, None>) = logError("setFeatureState", result)
        @JvmStatic fun e(result: Expected<String, None>) = logError("removeFeatureState", result)
        @JvmStatic fun f(result: Expected<String, None>) = logError("resetFeatureStates", result)
        @JvmStatic fun g(result: Expected<String, None>) = logError("setFeatureState", result)
        @JvmStatic fun h(result: Expected<String, None>) = logError("removeFeatureState", result)
    }
}
