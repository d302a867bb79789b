/*
 * Sorts nearby users by distance first and breaks ties by nickname, ignoring case through
 * Locale.ROOT lowercasing.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.NearbyUserSummary

import java.util.Locale

class NearbyUserNicknameComparator(
    private val distanceComparator: NearbyUserDistanceComparator
) : Comparator<NearbyUserSummary> {
    override fun compare(left: NearbyUserSummary, right: NearbyUserSummary): Int {
        val distanceResult = distanceComparator.compare(left, right)
        if (distanceResult != 0) return distanceResult

        // Example: at equal distances, "Alice" and "bob" compare as "alice" before "bob".
        return compareValues(
            left.nickname.lowercase(Locale.ROOT),
            right.nickname.lowercase(Locale.ROOT)
        )
    }
}
