/*
 * Converts a server-sent PlanetIconAnimation into an FcSymbolAnimation and draws the vector
 * through FcSymbolIcon. The conversion stops at the first failed check: playable(effect), then the
 * effect lookup, then the direction lookup. Any failure hands FcSymbolIcon a null animation.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.dalbenex.eltatec.data.model.websocket.PlanetIconAnimation
import com.dalbenex.eltatec.ui.component.common.FcSymbolAnimation
import com.dalbenex.eltatec.ui.component.common.FcSymbolDirection
import com.dalbenex.eltatec.ui.component.common.FcSymbolEffect
import com.dalbenex.eltatec.ui.component.common.FcSymbolIcon
import com.dalbenex.eltatec.ui.component.common.FcSymbolRepeat

@Composable
@JvmName("PlanetSymbolIcon_3f6hBDE")
fun PlanetSymbolIcon(
  image: ImageVector,
  animation: PlanetIconAnimation?,
  isActive: Boolean,
  modifier: Modifier,
  color: Color,
  identity: String,
  brush: Brush? = null,
) {
  // The server sends raw strings (lenient enums); only well-formed combinations animate.
  // `effect` and `direction` are matched to the enum constant names, ignoring case.
  val playable: FcSymbolAnimation? = animation?.run {
    if (playable(effect) == null) return@run null
    // An effect string that matches no constant name ends the conversion here, so the direction is
    // never looked at.
    val symbolEffect = FcSymbolEffect.entries.firstOrNull { it.name.equals(effect, ignoreCase = true) }
      ?: return@run null
    val symbolDirection = FcSymbolDirection.entries.firstOrNull { it.name.equals(direction, ignoreCase = true) }
      ?: return@run null
    // Unlike effect and direction, repeatMode is compared exactly and with case, so any value
    // other than "continuous" gives Periodic.
    FcSymbolAnimation(
      effect = symbolEffect,
      speed = speed,
      direction = symbolDirection,
      repeatMode = if (repeatMode == "continuous") FcSymbolRepeat.Continuous else FcSymbolRepeat.Periodic,
    )
  }
  // A `byLayer` scope animates only the added layers.
  val animateAddedOnly = animation?.scope == "byLayer"
  // When animation is null, both playable and oneByOne fall back, to null and false.
  FcSymbolIcon(
    image = image,
    animation = playable,
    active = isActive,
    identity = identity,
    modifier = modifier,
    color = color,
    oneByOne = animateAddedOnly,
    brush = brush,
  )
}
