package com.dalbenex.eltatec.utils

import com.mapbox.maps.MapSnapshotOptions
import com.mapbox.maps.Size
import com.mapbox.maps.Snapshotter
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.ui.component.main.MainActivity

/**
 * Mapbox warmup manager
 * Renders a small offscreen snapshot so the Mapbox native engine is initialized ahead of first map use.
 *
 * - The Snapshotter is 64x64 and not attached to the view tree
 * - Warmup running flag (prevents duplicate starts)
 * - Pre-initializes Mapbox SDK (MapboxInitHelper)
 */
object MapboxWarmupManager {
    // Warmup version — warmup runs again when this differs from the stored version.
    internal const val WARMUP_VERSION = "planet_map:2:1434 1231"

    // Warmup is already in progress (prevents duplicate starts)
    @Volatile
    internal var warmupRunning = false

    /**
     * Start pre-warming Mapbox
     * Returns immediately if warmup is already in progress or already done for the current version
     */
    fun warmUp(context: MainActivity) {
        // If already running, return immediately
        if (warmupRunning) return

        // Only warm up after the privacy policy is accepted
        val privacyAgreed = LocalData().getMigratedPreferences().getBoolean("privacy_policy_agreed", false)
        if (!privacyAgreed) return

        // Set Mapbox token and initialize SDK
        if (!MapboxInitHelper.initialize(context)) {
            return
        }

        val localData = LocalData()

        val savedVersion = localData.mapboxWarmupVersion
        // Any stored value other than WARMUP_VERSION, including none, triggers warmup.
        val versionChanged = savedVersion != WARMUP_VERSION

        // Already warmed up for the current version
        if (!versionChanged) return

        // Thread safety: check flag inside synchronized block + set in the same lock
        synchronized(this) {
            // The unlocked check above is only a fast path; this check under the lock decides.
            if (warmupRunning) return
            // Double-check in case another thread finished warmup right before entering the synchronized block
            if (localData.mapboxWarmupVersion == WARMUP_VERSION) return
            // Set while holding the lock, so only one caller goes on to create a Snapshotter.
            warmupRunning = true
        }

        // All Snapshotter creation and configuration done in one try-catch,
        // so the warmupRunning flag is reset if any of it fails
        try {
            val appContext = context.applicationContext
            // Small size — warmup doesn't need high resolution
            val warmupOptions =
                MapSnapshotOptions
                    .Builder()
                    .size(Size(64f, 64f))
                    .pixelRatio(context.resources.displayMetrics.density)
                    .build()

            // In-memory only, not attached to the view tree
            val snapshotter = Snapshotter(appContext, warmupOptions)
            snapshotter.setStyleUri("mapbox://styles/mapbox/standard")
            // After a successful start this method never clears warmupRunning, so later calls
            // return at the first check. Only an exception while creating or starting the
            // snapshotter resets the flag for a retry.
            snapshotter.start(
                null,
                MapboxWarmupCallback(localData, snapshotter),
            )
        } catch (e: Exception) {
            // Mapbox warmup failure is not critical — reset flag so it can be retried.
            warmupRunning = false
        }
    }
}
