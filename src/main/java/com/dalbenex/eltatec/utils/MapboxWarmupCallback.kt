/*
 * Snapshot callback that stores the current warmup version in preferences only when the snapshot
 * succeeded. Whatever the outcome, it then destroys the snapshotter and clears the shared running
 * flag.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import com.mapbox.maps.SnapshotResultCallback
import com.mapbox.maps.Snapshotter
import com.dalbenex.eltatec.data.local.LocalData

class MapboxWarmupCallback(
    private val localData: LocalData,
    private val snapshotter: Snapshotter
) : SnapshotResultCallback {
    override fun onSnapshotResult(bitmap: Bitmap?, error: String?) {
        if (error == null) {
            val editor = localData.preferences().edit()
            editor.putString("mapbox_warmup_version", MapboxWarmupManager.WARMUP_VERSION)
            editor.apply()
        }
        snapshotter.destroy()
        MapboxWarmupManager.warmupRunning = false
    }
}
