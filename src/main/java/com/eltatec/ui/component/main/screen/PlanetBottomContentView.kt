/*
 * Shows the planet's bottom slot as either a text band, with an optional once-per-second
 * countdown, or a round hero button, switching between them with a fade-and-scale animation.
 * PlanetBottomContentView reads the content from PlanetViewModel and passes it to PlanetBottomText
 * or PlanetHeroButton by its mode. The countdown reads the model's current content and its
 * lastUpdatedMillis to work out time left. The button measures its own height so that its icon
 * knob tracks the real size of the pill.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.data.model.websocket.PlanetBottomContent
import com.dalbenex.eltatec.ui.component.common.entranceRimAccent
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.canRunPlanetAction
import com.dalbenex.eltatec.ui.component.main.applyPlanetBottomContent
import com.dalbenex.eltatec.ui.component.theme.ColorPairInventory
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRimLight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.HapticOnValueChange
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.delay

@Composable
fun PlanetBottomContentView(planet: PlanetViewModel, modifier: Modifier = Modifier) {
    // The key is null when there is no content, the slot should not show, the mode is neither
    // "text" nor "button", or the text is empty; a null key animates the old content out and draws
    // nothing.
    val animationKey = planet.planetBottom.content.takeIf {
        it != null && planet.shouldShowPlanetBottom() && it.mode in setOf("text", "button") && it.text.isNotEmpty()
    }

    // contentKey is the mode, so a new frame with the same mode updates in place, and only a
    // change of mode or a switch to or from null runs the transition.
    AnimatedContent(
        animationKey,
        modifier = modifier,
        transitionSpec = {
            (fadeIn() + scaleIn(initialScale = 0.98f)) togetherWith
                    (fadeOut() + scaleOut(targetScale = 1.02f))
        },
        label = "planetBottomContent",
        contentKey = { it?.mode }
    ) { content ->
        if (content == null) return@AnimatedContent
        // Only "button" and "text" reach here, because of the key filter, so the else branch is
        // the text band.
        when (content.mode) {
            "button" -> PlanetHeroButton(
                frame = content,
                enabled = planet.canRunPlanetAction(),
                onClick = { planet.applyPlanetBottomContent(content) }
            )
            else -> PlanetBottomText(planet, content)
        }
    }
}

@Composable
fun PlanetBottomText(model: PlanetViewModel, content: PlanetBottomContent) {
    // Keyed on content, so each new frame starts a fresh clock reading whose changes recompose the
    // countdown.
    val clockNow = remember(content) { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts on each new content and is cancelled when the content changes or leaves
    // composition; without a countdown it returns at once, so no ticking loop runs.
    LaunchedEffect(content) {
        if (content.countdownUntil.isBlank()) return@LaunchedEffect
        while (true) {
            clockNow.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    val remaining: Long? = if (content.countdownUntil.isBlank()) {
        null
    } else {
        // Server-side span until the deadline, minus local time elapsed since the content arrived.
        val planetBottom = model.planetBottom
        val nowMillis = clockNow.longValue
        val current = planetBottom.content
        // The span and elapsed time come from the model's current content, not the content
        // parameter. Missing serverTime or a parse failure gives null, which becomes 0 below.
        val seconds = if (current != null && !current.countdownUntil.isBlank() && !current.serverTime.isBlank()) {
            try {
                // Example: a deadline 30 s after serverTime gives a span of 30000 ms; with 4500 ms
                // elapsed locally, (30000 - 4500) / 1000 = 25.5, which ceil rounds up to 26 s.
                val span = OffsetDateTime.parse(current.countdownUntil).toInstant().toEpochMilli() -
                        OffsetDateTime.parse(current.serverTime).toInstant().toEpochMilli()
                // Clamped so a local clock reading earlier than lastUpdatedMillis never adds time.
                val elapsed = (nowMillis - planetBottom.lastUpdatedMillis).coerceAtLeast(0L)
                // The result is clamped at 0, so a passed deadline shows zero instead of a
                // negative count.
                ceil((span - elapsed).toDouble() / 1000).toLong().coerceAtLeast(0L)
            } catch (e: DateTimeParseException) {
                null
            }
        } else {
            null
        }
        seconds ?: 0L
    }
    val displayText = if (remaining != null) {
        val sec = remaining.coerceAtLeast(0L)
        // From 3600 s up, hours, minutes and seconds are passed (3725 s gives 1, 2, 5); below that
        // only minutes and seconds (125 s gives 2, 5).
        val time = if (sec >= 3600L) {
            String.format(Locale.ROOT, "", sec / 3600, (sec % 3600) / 60, sec % 60)
        } else {
            String.format(Locale.ROOT, "", sec / 60, sec % 60)
        }
        content.text + "" + time
    } else {
        content.text
    }

    // The same squircle shape is used for the fill, the rim border and the entrance accent, so all
    // three match.
    val bandShape = createSquircleShape(FcSpacing.tight)
    Box(
        modifier = Modifier
            .padding(horizontal = FcSpacing.tight)
            .background(FcColors.surface, bandShape)
            .border(3.dp, FcRimLight.rimLightColor(0.125f), bandShape)
            .entranceRimAccent(bandShape, strokeWidth = 3.dp, true)
            .padding(FcSpacing.tight),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = displayText,
            color = FcColors.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun PlanetHeroButton(
    frame: PlanetBottomContent,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Colours are looked up again only when labelColor changes.
    val palette = remember(frame.labelColor) { ColorPairInventory.heroColorsFor(frame.labelColor) }
    val pressInteraction = remember { MutableInteractionSource() }
    val isPressed by pressInteraction.collectIsPressedAsState()
    HapticOnValueChange(isPressed, FcHapticFeedback.RigidImpact)
    // While the button is pressed it grows to 1.0625 times its size with a gentle spring, and this
    // scaling is the only press feedback, since the clickable has no indication.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 1.0625f else 1f,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, FcMotion.Bounce.Gentle),
        label = "planetBottomPress"
    )
    // A null or blank icon name after trimming means the button has no knob.
    val symbolName = frame.icon?.trim()?.takeIf { it.isNotEmpty() }
    val labelStyle = MaterialTheme.typography.let {
        TextStyle(
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamilySimplifedChinese,
            letterSpacing = 0.sp,
            lineHeight = 28.sp
        )
    }
    // Vertical padding around the label: compact with an icon, tight without. It feeds the height
    // estimate below.
    val iconGap = if (symbolName != null) FcSpacing.compact else FcSpacing.tight
    val density = LocalDensity.current
    // Initial estimate of the row height; replaced by the measured height once laid out.
    val contentDiameter = remember(frame.text) {
        // Example: two vertical gaps plus the 28sp line height converted to dp; reset whenever the
        // text changes.
        mutableStateOf(iconGap * 2 + with(density) { labelStyle.lineHeight.toDp() })
    }
    // Example: a 48dp-high pill gives a 6dp inset, so the knob is 48 - 12 = 36dp and sits the same
    // 6dp from the top, bottom and start edges.
    val inset = contentDiameter.value / 8f
    // onSizeChanged sits inside the outer padding and the scale, so it records the pill's own
    // unscaled height, which then resizes the knob. Clicks are disabled when enabled is false.
    Row(
        modifier = Modifier
            .padding(FcSpacing.tight)
            .scale(pressScale)
            .background(palette.plate, CircleShape)
            .border(3.dp, FcRimLight.rimLightColor(0.125f), CircleShape)
            .entranceRimAccent(CircleShape, strokeWidth = 3.dp, true)
            .clickable(
                interactionSource = pressInteraction,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .onSizeChanged { size ->
                contentDiameter.value = with(density) { size.height.toDp() }
            }
            .padding(start = if (symbolName != null) inset else FcSpacing.loose, end = FcSpacing.loose),
        horizontalArrangement = Arrangement.spacedBy(FcSpacing.compact),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (symbolName != null) {
            // Icon sits in a circular knob; the glyph fills 55% of it.
            val burst = contentDiameter.value
            // The knob is the pill height minus the inset on both sides, and its glyph is 55% of
            // that, for example 36dp × 0.55 = 19.8dp.
            val symbolCell = burst - inset * 2
            Box(
                modifier = Modifier
                    .size(symbolCell)
                    .background(palette.knob, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // A missing iconEffect is passed to playable as an empty string. The last argument
                // tags the icon with the symbol name.
                PlanetSymbolIcon(
                    resolveIcon(Icons.Filled.Circle, symbolName),
                    frame.iconAnimation?.playable(frame.iconEffect ?: ""),
                    true,
                    Modifier.size(symbolCell * 0.55f),
                    palette.knobIcon,
                    "heroButton:$symbolName"
                )
            }
        }
        // The vertical iconGap padding sets the row height, and so the measured diameter and the
        // size of the knob.
        Text(
            text = frame.text,
            modifier = Modifier.padding(vertical = iconGap),
            color = palette.text,
            textAlign = TextAlign.Center,
            style = labelStyle
        )
    }
}
