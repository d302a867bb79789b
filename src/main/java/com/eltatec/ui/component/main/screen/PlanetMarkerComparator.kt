/*
 * Gives declutter markers a full ordering, so that sorting is deterministic even when tier and
 * date are the same.
 */
package com.eltatec.ui.component.main.screen

import com.eltatec.ui.component.main.screen.PlanetMarkerDeclutter.Marker

/** Orders markers by higher tier, then newer date (dated before undated), then id. */
class PlanetMarkerComparator : Comparator<Marker> {
    override fun compare(left: Marker, right: Marker): Int {
        if (left.tier != right.tier) {
            return right.tier.compareTo(left.tier)
        }
        // Example: with equal tiers and dates 2 and 5, the result is positive, so the marker dated
        // 5 sorts first.
        if (left.date != null && right.date != null && left.date != right.date) {
            return right.date!!.compareTo(left.date!!)
        }
        when {
            left.date != null && right.date == null -> return -1
            left.date == null && right.date != null -> return 1
        }
        // Only reached when the tiers match and the dates are either equal or both null.
        return left.id.compareTo(right.id)
    }
}
