/*
 * Orders playback pairs first with the given key comparator. Only when the keys tie does it
 * compare the points' locationId, so pairs with equal keys are ordered by location id.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.GamePlaybackPoint
import kotlin.comparisons.compareValuesBy

class RoutePlaybackStateReceiveThenBy<T : Comparable<T>>(
    private val previous: RoutePlaybackStateReceiveCompareBy<T>
) : Comparator<Pair<GamePlaybackPoint, T>> {
    override fun compare(p0: Pair<GamePlaybackPoint, T>, p1: Pair<GamePlaybackPoint, T>): Int {
        val previousCompare = previous.compare( p0, p1 )
        if (previousCompare != 0) {
            return previousCompare
        }
        return compareValuesBy( p0, p1 ) { it.first.locationId }
    }
}
