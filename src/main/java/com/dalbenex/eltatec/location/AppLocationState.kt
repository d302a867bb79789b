/*
 * Immutable location state: the fixes in use plus consent, permission, service and tracking flags.
 * With every default null, false or empty, a fresh value gives no fix and no permission, so
 * GameLocationTracking stops sampling.
 */
package com.dalbenex.eltatec.location

import com.dalbenex.eltatec.utils.LocationSnapshot

data class AppLocationState(
    val currentBestLocation: LocationSnapshot? = null,
    val latestGameSample: LocationSnapshot? = null,
    val displayLocation: LocationSnapshot? = null,
    val isPrivacyPolicyAgreed: Boolean = false,
    val hasUsableLocationPermission: Boolean = false,
    val isLocationServiceEnabled: Boolean = false,
    val activeConsumers: Set<LocationConsumer> = emptySet(),
    val isTracking: Boolean = false,
    val hasPreciseLocationPermission: Boolean = false,
    val hasBackgroundLocationPermission: Boolean = false,
    val lastKnownRealLocation: LocationSnapshot? = null
)
