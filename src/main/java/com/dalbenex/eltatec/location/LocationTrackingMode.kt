package com.dalbenex.eltatec.location

/**
 * How hard the runner tracks: PreciseGame and Continuous keep sources subscribed, AcquireBestAvailable
 * stops once a good fix arrives, Significant is the energy-saving mode (3 km accuracy, 600 s window).
 */
enum class LocationTrackingMode {
    AcquireBestAvailable,
    Continuous,
    PreciseGame,
    Significant
}
