/*
 * Provides small UI actions keyed by kind, each casting its captured object and its argument for
 * that branch. They include keeping the screen on during an effect, launching an update link,
 * animating a layer's fade and scale, matching display modes, shifting a layer, binding a player
 * to its view, placing a single child and filtering stale socket requests. Kind 1 reports success
 * as a Boolean, and the mode and request kinds return Boolean results for use as predicates.
 */
package com.dalbenex.eltatec.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Display
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.Placeable
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class UiActionFunction(
    private val captured: Any,
    private val kind: Int,
) : (Any) -> Any {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any): Any = when (kind) {
        0 -> {
            // Keeps the screen awake while the effect is active.
            val view = captured as View
            val scope = value as DisposableEffectScope
            view.keepScreenOn = true
            // Disposal always sets the flag to false, whatever value the view held before the
            // effect started.
            scope.onDispose { view.keepScreenOn = false }
        }
        1 -> {
            // Opens the update destination, in its market app when one is given.
            val context = captured as Context
            val destination = value as AppUpdateDestination
            // The result is true once the activity starts. It is false when no app handles the
            // intent or the launch is refused, and any other exception propagates.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(destination.url))
                val marketPackage = destination.marketPackage
                if (marketPackage != null) {
                    // Pinning the package sends the link only to that market app. If the app is
                    // not installed, ActivityNotFoundException is thrown and the result is false.
                    intent.setPackage(marketPackage)
                }
                if (context !is Activity) {
                    // Starting an activity from a non-Activity context without NEW_TASK makes
                    // startActivity throw.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                false
            } catch (e: SecurityException) {
                false
            }
        }
        2 -> {
            // Fades and scales the layer in with the animated progress.
            val animatable = captured as Animatable<Float, *>
            val scope = value as GraphicsLayerScope
            // Clamping keeps the alpha valid and the scale within 0.707 to 1 even if the animation
            // overshoots.
            val progress = animatable.value.coerceIn(0f, 1f)
            scope.alpha = progress
            // Progress 0 gives scale 0.707, 0.5 gives 0.8535, and 1 gives full size.
            val scale = progress * 0.293f + 0.707f
            scope.scaleX = scale
            scope.scaleY = scale
            Unit
        }
        3 -> {
            // Matches display modes of the same physical resolution.
            val currentMode = captured as Display.Mode
            val targetMode = value as Display.Mode
            // Refresh rate is not compared, so modes that differ only in rate count as a match.
            targetMode.physicalWidth == currentMode.physicalWidth &&
                targetMode.physicalHeight == currentMode.physicalHeight
        }
        4 -> {
            val shellInsetPx = captured as MutableFloatState
            val scope = value as GraphicsLayerScope
            // Reading floatValue inside the layer block means a change reruns only the layer step,
            // not composition.
            scope.translationX = shellInsetPx.floatValue
            Unit
        }
        5 -> {
            val player = captured as ExoPlayer
            val view = value as PlayerView
            // The player is assigned only when it differs, which avoids rebinding the same player
            // on every update.
            if (view.player != player) {
                view.player = player
            }
            Unit
        }
        6 -> {
            val placeable = captured as Placeable
            with(value as Placeable.PlacementScope) {
                // placeRelative mirrors the position in right-to-left layouts, so the child sits
                // at the start corner.
                placeable.placeRelative(0, 0)
            }
        }
        7 -> {
            val noteScroll = captured as () -> Unit
            value as Offset
            // Any tap calls noteScroll, wherever it lands.
            noteScroll()
            Unit
        }
        else -> {
            val requests = captured as WebSocketRequests
            val entry = value as Map.Entry<*, WebSocketRequests.Request>
            // A request is stale once it has been pending for more than two minutes.
            requests.clock() - entry.value.createdAt > 120000L
        }
    }
}
