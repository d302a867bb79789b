/*
 * Orders (GamePlaybackPoint, key) pairs by their second element only, using the key's natural
 * ordering; the point is ignored.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.GamePlaybackPoint
import kotlin.comparisons.compareValuesBy

class RoutePlaybackStateReceiveCompareBy<T : Comparable<T>> : Comparator<Pair<GamePlaybackPoint, T>> {
    override fun compare(p0: Pair<GamePlaybackPoint, T>, p1: Pair<GamePlaybackPoint, T>): Int =
        compareValuesBy( p0, p1 ) { it.second }
}
