package com.dalbenex.eltatec.utils

data class LocationSnapshot(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val receivedAt: Long,
    val source: LocationSnapshotSource,
    val elapsedRealtimeNanos: Long?
) {
    /**
     * Default-source snapshots never pass isValid and lose to any other candidate in selectBetter.
     */
    val isDefaultSource: Boolean
        get() = source == LocationSnapshotSource.DEFAULT

    /** Not fresh by LocationCoordinator.isFresh: invalid, or older than its default age. */
    fun isStale(): Boolean = !LocationCoordinator.isFresh(this)
}
