// Stand-in for Mapbox Common (not served here): keeps the access token the app sets.
package com.mapbox.common

object MapboxOptions {
    @JvmStatic
    var accessToken: String? = null
}
