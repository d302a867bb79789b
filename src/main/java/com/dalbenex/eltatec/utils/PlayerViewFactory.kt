/*
 * Builds a new media3 PlayerView on every call, either inflated from a layout or constructed
 * directly, and sets it to fill its parent with the controller hidden. As a Function1 from
 * Context, an instance can be passed wherever such a factory function is expected.
 */
package com.dalbenex.eltatec.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.graphics.toArgb
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.shimmerBaseColor

class PlayerViewFactory(
    val inflateLayout: Boolean,
    val cropResize: Boolean
) : Function1<Context, PlayerView> {
    override fun invoke(context: Context): PlayerView {
        val view =
            if (inflateLayout) {
                // Inflating with a null parent yields no layout params, which is why they are set
                // explicitly below.
                LayoutInflater.from(context).inflate(R.layout.player_view_cover, null) as PlayerView
            } else {
                PlayerView(context)
            }
        return view.apply {
            // ZOOM crops the video to fill the view, while FIT keeps the whole frame inside it.
            resizeMode = if (cropResize) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            keepScreenOn = true
            useController = false
            // The shutter, shown until a frame is rendered, uses the shimmer base colour.
            setShutterBackgroundColor(shimmerBaseColor.toArgb())
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }
}
