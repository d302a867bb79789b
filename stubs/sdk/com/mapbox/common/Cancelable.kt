// Stand-in for Mapbox Common (com.mapbox.common, not served here): what a subscription returns;
// cancel() ends it.
package com.mapbox.common

fun interface Cancelable {
    fun cancel()
}
