// Stand-in for Mapbox Common (not served here): holds the application context the SDK works with.
package com.mapbox.common

import android.content.Context

object MapboxSDKCommon {
    @JvmStatic
    lateinit var context: Context
}
