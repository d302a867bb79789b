/*
 * Logs GNSS engine start and stop, first fix, and satellite status to LocationDiagnostics under
 * scope "gnss".
 */
package com.dalbenex.eltatec.location

import androidx.core.location.GnssStatusCompat

class LocationSourceRunnerGnssDiagnosticsCallback(
) : GnssStatusCompat.Callback() {
    override fun onStarted() {
        LocationDiagnostics.log(
            scope = "gnss",
            event = "started",
            message = ""
        )
    }

    override fun onSatelliteStatusChanged(
        status: GnssStatusCompat
    ) {
        // The used count checks usedInFix for each satellite index from 0 up to satelliteCount.
        LocationDiagnostics.log(
            scope = "gnss",
            event = "status",
            message =
                "satellites=${status.satelliteCount} used=${(0 until status.satelliteCount).count { status.usedInFix(it) }}"
        )
    }

    override fun onStopped() {
        LocationDiagnostics.log(
            scope = "gnss",
            event = "stopped",
            message = ""
        )
    }

    override fun onFirstFix(ttffMillis: Int) {
        LocationDiagnostics.log(
            scope = "gnss",
            event = "first_fix",
            message = ""
        )
    }
}
