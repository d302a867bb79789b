@file:JvmName("HdrAccentKt")

package com.dalbenex.eltatec.ui.component.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.platform.LocalContext
import com.dalbenex.eltatec.ui.component.common.HdrWindows

/**
 * Holds an HDR lease on the enclosing activity's window while this composable is in the
 * composition, and releases it on dispose.
 *
 * @param enabled When false, no lease is taken.
 */
@Composable
fun HdrAccentLease(enabled: Boolean) {
    val context = LocalContext.current
    // Identity token for this composition instance, so leases from several callers on one window
    // stay distinct.
    val lease = remember { Any() }
    // Walks the ContextWrapper chain up to an Activity. The takeIf check stops a wrapper whose
    // base is itself from looping forever. This gives null when no Activity is found.
    val window = remember(context) {
        var ctx: Context? = context
        while (ctx != null) {
            if (ctx is Activity) return@remember ctx.window
            ctx = if (ctx is ContextWrapper) ctx.baseContext.takeIf { it !== ctx } else null
        }
        null
    }
    // Keyed on window and enabled, so a change disposes the old effect before the new one runs.
    DisposableEffect(window, enabled) {
        val activeWindow = window
        if (enabled && activeWindow != null) {
            HdrWindows.setHdrLease(activeWindow, lease, true)
        }
        onDispose {
            // A release is issued whenever a window exists, even when enabled was false and no
            // lease was taken.
            val w = window ?: return@onDispose
            HdrWindows.setHdrLease(w, lease, false)
        }
    }
}

/**
 * Scales the red, green and blue of [color] by [factor] in the linear extended sRGB space,
 * keeping its alpha. A factor of 1 returns the color unchanged.
 */
fun scaleLuminance(factor: Float, color: Color): Color {
    // Skips the color-space round trip.
    if (factor == 1f) return color
    val e = color.convert(ColorSpaces.LinearExtendedSrgb)
    // Extended range lets channels exceed 1, so a 0.5 channel with factor 3 becomes 1.5.
    return Color(e.red * factor, e.green * factor, e.blue * factor, color.alpha, ColorSpaces.LinearExtendedSrgb)
}
