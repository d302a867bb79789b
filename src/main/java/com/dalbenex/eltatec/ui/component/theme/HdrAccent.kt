package com.dalbenex.eltatec.ui.component.theme

import android.os.Build

/** HDR accent settings that follow the active theme phase. */
object HdrAccent {
    /** True when HDR display headroom may be requested: dark theme on API 34 or newer. */
    val isHdrEnabled: Boolean
        get() {
            // The phase is read on every access, so the result follows theme changes.
            val phase = SolarThemeController.activePhase
            if (!phase.isDark) return false
            return Build.VERSION.SDK_INT >= 34
        }

    /** Luminance scale for accents: 1.5 in dark theme, 3 in light theme. */
    val intensity: Float
        get() {
            // The light theme scale is double the dark one.
            val dark = SolarThemeController.activePhase.isDark
            return if (dark) 1.5f else 3f
        }
}
