package com.dalbenex.eltatec.location

/**
 * The parts of the app that hold AppLocationManager tracking; each acquires and releases under its own key.
 */
enum class LocationConsumer {
    ChatSharing,
    GameBackground,
    NearbySearch,
    OnlineMode,
    PlanetMap,
    SquareLocationPicker
}
