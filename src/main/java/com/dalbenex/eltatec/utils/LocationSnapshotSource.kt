package com.dalbenex.eltatec.utils

/** Where a LocationSnapshot came from: a fresh fix, the system's last known fix, the app's cache, or the default place. */
enum class LocationSnapshotSource {
    FRESH,
    SYSTEM_LAST,
    APP_CACHE,
    DEFAULT,
}
