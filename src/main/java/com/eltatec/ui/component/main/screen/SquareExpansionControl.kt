/*
 * Draws a small grab bar that follows a vertical finger drag and, once the pull passes 56dp and
 * the finger lifts, either finishes an interactive expansion or calls onExpand. Each gesture runs
 * once in a pointer loop: it tracks travel in dp, softens it past the band, feeds an optional
 * SquareInteractiveExpansion through begin, update and end, and fires a haptic on entering the
 * band. After the gesture ends, an Animatable springs the bar back to rest. While the bar is held
 * or settling, it registers its TravelingCardGrabber in TravelingCards and draws that layer;
 * performHaptic picks a click vibration by API level.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.ExpansionGrabberBar
import com.dalbenex.eltatec.ui.component.common.TravelingCardGrabber
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.common.expansionGrabberTargetHeight
import com.dalbenex.eltatec.ui.component.common.expansionGrabberTargetWidth
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min

@Composable
fun SquareExpansionGrabber(
  count: Int,
  onTouchChanged: (Boolean) -> Unit,
  expansion: SquareInteractiveExpansion? = null,
  expanded: Boolean = false,
  onExpand: () -> Unit,
) {
  val density = LocalDensity.current
  val view = LocalView.current
  // These three are read through updated state so the pointer loop, which restarts only when
  // density or view change, always sees the latest lambdas and expansion.
  val callback by rememberUpdatedState(onExpand)
  val touchCallback by rememberUpdatedState(onTouchChanged)
  val currentExpansion by rememberUpdatedState(expansion)
  val scope = rememberCoroutineScope()
  // Holds the bar's offset in dp after release and is animated back to 0; the bar reads `travel`
  // instead while a finger is down.
  val settle = remember { Animatable(0f) }
  // Kept so a new press can cancel a spring still running from the last gesture.
  var settleJob by remember { mutableStateOf<Job?>(null) }
  var touched by remember { mutableStateOf(false) }
  var travel by remember { mutableFloatStateOf(0f) }
  // The grabber's place, to read the finger on the screen: the page seek shrinks the page under it.
  var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
  val layer = rememberGraphicsLayer()
  val traveler = remember(layer) { TravelingCardGrabber(layer) }
  // Stays true until the spring has fully returned to 0, so the traveling layer keeps drawing
  // through the settle and not just while held.
  val drawing = touched || settle.isRunning || settle.value != 0f

  // Keyed on drawing, so the grabber is published when drawing starts and cleared when it stops.
  // The identity check avoids wiping a grabber another instance has since registered.
  DisposableEffect(traveler, drawing) {
    if (drawing) TravelingCards.grabber = traveler
    onDispose { if (TravelingCards.grabber === traveler) TravelingCards.grabber = null }
  }

  val touchGlow =
    animateFloatAsState(
      targetValue = if (touched) 1f else 0f,
      animationSpec = FcMotion.tweenSpecWithDefaults(),
      label = "postGrabberHeld",
    )
  // Fades the bar to 0 alpha while expanded and back to 1 otherwise.
  val shown =
    animateFloatAsState(
      targetValue = if (expanded) 0f else 1f,
      animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
      label = "postGrabberShown",
    )

  val description = stringResource(R.string.post_card_expand_preview)
  // Left empty for a single item, so the count is read only when there is more than one.
  val countDescription = if (count > 1) stringResource(R.string.post_card_multi_image_count, count) else ""

  Box(
    modifier =
      Modifier.width(expansionGrabberTargetWidth)
        .height(expansionGrabberTargetHeight)
        .onGloballyPositioned {
          // Root position lets the traveler place its layer on screen, and the coordinates turn
          // later pointer positions into screen positions.
          traveler.origin = it.positionInRoot()
          coordinates = it
        }
        // Draw the traveling layer only while the grabber is active.
        .drawWithContent {
          drawContent()
          if (drawing) drawLayer(layer)
        }
        .semantics {
          contentDescription = description
          stateDescription = countDescription
          // Accessibility click skips the drag and calls onExpand directly; returning true reports
          // it handled.
          onClick(label = null) {
            callback()
            true
          }
        }
        .pointerInput(density, view) {
          awaitEachGesture {
            val down = awaitFirstDown(pass = PointerEventPass.Initial)
            // Consume the down so the drag belongs to this grabber.
            down.consume()
            // Falls back to the local position before the first layout; the same fallback is used
            // for moves, so both ends of the difference match.
            val downOnScreen = coordinates?.localToRoot(down.position) ?: down.position
            settleJob?.cancel()
            touched = true
            touchCallback(true)
            travel = 0f
            var verticalTravel = 0f
            var snapping = false
            var confirmedByHaptic = false
            var released = false
            try {
              while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // The gesture stops without release if the first pointer is gone, another handler
                // consumed it, or a second finger is down; `released` then stays false and nothing
                // expands.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (change.isConsumed) break
                if (event.changes.count { it.pressed } > 1) break
                // The finger's distance on the screen (root coordinates), converted to dp so the
                // 4/56/224 thresholds hold across densities.
                val onScreen = coordinates?.localToRoot(change.position) ?: change.position
                // Measured in root space because the page under the grabber may shrink, which
                // would skew local positions.
                verticalTravel = (onScreen.y - downOnScreen.y) / density.density
                // Rubber-band the card's travel past the 56dp release band so it
                // softens while the finger keeps going.
                val distance = abs(verticalTravel)
                travel =
                  if (distance <= 56f) {
                    verticalTravel
                  } else {
                    val over = distance - 56f
                    // Past 56dp the extra is halved progressively: 112dp gives 56/(1+1)+56 = 84,
                    // and 168dp gives 112/3+56 ≈ 93.3. The shown travel approaches but never
                    // reaches 112dp.
                    val banded = over / (over / 56f + 1f) + 56f
                    if (verticalTravel < 0f) -banded else banded
                  }
                val interactive = currentExpansion
                if (interactive != null) {
                  // After a 4dp slop, begin is retried on every move until it returns true; before
                  // that, no updates are sent.
                  if (!snapping && abs(verticalTravel) > 4f) {
                    snapping = interactive.begin()
                  }
                  if (snapping) {
                    // Fraction uses the raw pull, not the banded travel: 112dp gives 0.5 and 224dp
                    // or more gives 1.
                    val fraction = min(abs(verticalTravel) / 224f, 1f)
                    interactive.update(fraction, travel)
                  }
                }
                // Haptic each time the pull crosses into the release band.
                val beyond = abs(verticalTravel) >= 56f
                // Fires only while pressed and only on the move that first crosses 56dp. Because
                // the flag follows `beyond`, dropping back under 56dp and crossing again fires
                // again.
                if (change.pressed && beyond && !confirmedByHaptic) {
                  performHaptic(view)
                }
                change.consume()
                if (!change.pressed) {
                  released = true
                  break
                }
                confirmedByHaptic = beyond
              }
              // Counts either direction; a pull of 56dp up or down both expand.
              val shouldExpand = released && abs(verticalTravel) >= 56f
              if (snapping) {
                // Cleared so the finally block does not call end a second time.
                snapping = false
                currentExpansion?.end?.invoke(shouldExpand)
              } else if (shouldExpand) {
                callback()
              }
            } finally {
              // Reached with snapping still true only if the loop was cut short by cancellation or
              // an exception, so the expansion is told to collapse.
              if (snapping) {
                currentExpansion?.end?.invoke(false)
              }
              touched = false
              touchCallback(false)
              // Settle back from the released travel to rest.
              val settleFrom = travel
              settleJob =
                scope.launch {
                  settle.snapTo(settleFrom)
                  settle.animateTo(0f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, FcMotion.Bounce.Gentle))
                }
            }
          }
        },
    contentAlignment = Alignment.Center,
  ) {
    ExpansionGrabberBar(
      progress = touchGlow.value,
      modifier =
        Modifier.graphicsLayer {
          // Both values are in dp and are scaled to pixels here.
          translationY = (if (touched) travel else settle.value) * density.density
          alpha = shown.value
        },
    )
  }
}

/**
 * Plays one short click, or nothing if view haptics are off, the view is detached, or the system
 * haptic setting is 0; a missing setting counts as enabled.
 */
fun performHaptic(view: View) {
  if (!view.isHapticFeedbackEnabled || !view.isAttachedToWindow) return
  val context = view.context
  if (
    Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0
  ) {
    return
  }

  try {
    val vibrator =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      }
    if (vibrator == null || !vibrator.hasVibrator()) return

    val effect =
      when {
        // Prefers the composed click primitive on Android 12+ when supported, then the predefined
        // click on Android 10+; older devices get null and use the view's own feedback.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK) ->
          VibrationEffect.startComposition()
            .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK)
            .compose()

        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)

        else -> null
      }
    if (effect == null) {
      view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
      return
    }

    // Android 13+ tags the vibration as touch feedback; earlier versions use the deprecated
    // audio-attributes overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      vibrator.vibrate(
        effect,
        VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_TOUCH).build(),
      )
    } else {
      @Suppress("DEPRECATION")
      vibrator.vibrate(
        effect,
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
    }
  } catch (_: RuntimeException) {
    // Any runtime failure from the vibrator service falls back to the view's haptic feedback.
    view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
  }
}
