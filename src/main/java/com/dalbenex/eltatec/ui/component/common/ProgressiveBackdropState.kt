/*
 * Links one progressiveBackdropSource to the progressiveBackdrop modifiers that share this state.
 * The source writes the recorded layer, its root position, size, ready flag and frame count, and
 * the backdrops read these and write back the chosen quality tier. Every field is snapshot state,
 * so readers during drawing are invalidated when a field changes.
 */
package com.dalbenex.eltatec.ui.component.common

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntSize

class ProgressiveBackdropState internal constructor(
    internal val layer: GraphicsLayer
) {
    /**
     * Incremented on every source draw; backdrops read it only so they redraw with each new
     * recording.
     */
    internal var frame by mutableIntStateOf(0)
    internal var origin by mutableStateOf(Offset.Zero)
    internal var ready by mutableStateOf(false)
    internal var size by mutableStateOf(IntSize.Zero)
    /**
     * Starts as a guess from the API level until a backdrop publishes the tier it actually uses.
     */
    internal var quality by mutableStateOf(
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> BackdropQuality.Scrim
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> BackdropQuality.Uniform
            else -> BackdropQuality.Progressive
        }
    )
}
