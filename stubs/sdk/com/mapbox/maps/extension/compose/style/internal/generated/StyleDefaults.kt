// Stand-in for the Mapbox Maps Compose extension v11 (not served here): a failed style default
// lookup is logged.
package com.mapbox.maps.extension.compose.style.internal.generated

class StyleDefaults {
    companion object {
        fun a(error: String) = com.mapbox.common.Log.warning("style default lookup failed: $error", "StyleDefaults")
    }
}
