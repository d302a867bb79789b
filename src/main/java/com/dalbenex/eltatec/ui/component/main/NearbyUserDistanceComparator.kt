/*
 * Orders nearby users by ascending distanceMeters through compareValues.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.NearbyUserSummary

class NearbyUserDistanceComparator : Comparator<NearbyUserSummary> {
    override fun compare(left: NearbyUserSummary, right: NearbyUserSummary): Int {
        // Equal distances return 0, leaving the order to any tie-breaking comparator.
        return compareValues(left.distanceMeters, right.distanceMeters)
    }
}
