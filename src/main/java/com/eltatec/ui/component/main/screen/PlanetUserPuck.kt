package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.websocket.PlanetAvatarPulse
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.utils.FcAvatarImageButton
import kotlin.math.round

/**
 * Map marker for a user: the avatar button with a heading tail, the status emoji,
 * the pulse ring, and a marker drawn when no heading is known.
 */
@Composable
fun PlanetUserPuck(
  avatarImageUrl: String,
  direction: Float?,
  fallbackDirection: Float,
  highlighted: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  statusEmoji: String? = "",
  pulse: PlanetAvatarPulse? = null,
) {
  // With no heading, fallbackDirection still drives the rotation animation.
  val targetDirection = direction ?: fallbackDirection
  // Re-anchor the target onto the equivalent angle nearest the current one, so the
  // animation takes the shorter arc across 0°/360°.
  val continuousDirection = remember { mutableFloatStateOf(targetDirection) }
  LaunchedEffect(targetDirection) {
    // Example: current 350°, target 10°. round(340 / 360) = 1, so the new value is 370° and the
    // puck turns 20° rather than back through 340°.
    continuousDirection.floatValue =
      round((continuousDirection.floatValue - targetDirection) / 360f) * 360f + targetDirection
  }
  val animatedDirection by animateFloatAsState(
    targetValue = continuousDirection.floatValue,
    animationSpec = tween(durationMillis = PlanetUserPuckLayout.HEADING_ANIMATION_DURATION_MS),
    label = "userPuckDirection",
  )

  // Remember the last shown direction so it can still be used once the direction is gone.
  val lastDisplayedDirection = remember { mutableStateOf<Float?>(null) }
  // SideEffect runs only after a committed composition, and only while a heading exists, so the
  // stored value freezes at the last heading shown.
  if (direction != null) SideEffect { lastDisplayedDirection.value = animatedDirection }
  // This stays null until a heading has been seen once; in that case no tail is ever drawn.
  val lastDirection = if (direction != null) animatedDirection else lastDisplayedDirection.value

  // The tail keeps its last direction while it collapses.
  val showTail = direction != null
  val tailStretch by animateFloatAsState(
    targetValue = if (showTail) 1f else 0f,
    animationSpec = FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small),
    label = "userPuckTail",
  )

  val size = scaledDimension(45.dp)
  // 63%-white colour shared by the tail and the avatar button.
  val haloColor = Color.White.copy(alpha = 0.63f)
  Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
    // The tail is a triangle behind the avatar, rotated to the heading.
    if (lastDirection != null && tailStretch > 0f) {
      // This is keyed on size because the path reads size through the closure.
      val tailShape = remember(size) {
        GenericShape { shapeSize, _ ->
          // The shape spans the puck plus 12 dp on each side; derive px per dp from that.
          val pxPerDp = shapeSize.width / (size.value + 24f)
          val halfPuck = size.value / 2 * pxPerDp
          val centerX = shapeSize.width / 2
          val centerY = shapeSize.height / 2
          // The apex sits at the top middle and the base runs along the centre line, one puck
          // wide.
          moveTo(centerX, 0f)
          lineTo(centerX - halfPuck, centerY)
          lineTo(centerX + halfPuck, centerY)
          close()
        }
      }
      // requiredSize lets the tail overflow the puck's bounds by 12 dp on each side.
      Box(
        modifier = Modifier
          .requiredSize(size + 24.dp)
          .graphicsLayer {
            // This scales from the top edge; at 0 the condition above also skips drawing.
            scaleY = tailStretch
            transformOrigin = TransformOrigin(0.5f, 0f)
          }
          .rotate(lastDirection)
          .shadowBehind(FcShadows.layer1, tailShape)
          .background(haloColor, tailShape),
      )
    }

    FcAvatarImageButton(
      avatarImageUrl = avatarImageUrl,
      onClick = onClick,
      size = 45.dp,
      enabled = true,
      shadow = FcShadows.layer1,
      colors = ButtonDefaults.buttonColors(
        containerColor = haloColor,
        contentColor = haloColor,
      ),
    )

    ActivityStatusEmoji(
      emoji = statusEmoji.orEmpty(),
      modifier = Modifier.align(Alignment.BottomEnd),
    )

    PlanetAvatarPulseRing(pulse, sizeDp = size)

    // Without a heading there is no tail, so a marker is drawn instead.
    if (direction == null) {
      val noDirectionDotColor = FcColors.vermilion
      Canvas(
        modifier = Modifier
          .size(size)
          .rotate(animatedDirection),
      ) {
        // The dot's radius is 7% of the smaller side, about 3.15 dp on a 45 dp canvas.
        drawCircle(noDirectionDotColor, radius = this.size.minDimension * 0.07f)
      }
    }
  }
}
