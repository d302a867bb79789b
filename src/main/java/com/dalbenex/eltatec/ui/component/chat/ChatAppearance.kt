/*
 * Defines chat's fixed colors and the ChatTheme composable that applies them. The colors come from
 * the DAY solar palette plus white and black alpha tints. ChatTheme applies them as a dark
 * Material color scheme and marks menus as fixed dark through LocalFixedDarkMenu. blockChatInput
 * is a modifier that, when enabled, strips the element's semantics and consumes every pointer
 * change, so content inside it neither reacts to touch nor appears to accessibility services.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.graphics.Color
import com.dalbenex.eltatec.ui.component.theme.FcShadowToken
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalette
import com.dalbenex.eltatec.ui.component.theme.SolarThemePalettes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.dalbenex.eltatec.ui.component.common.LocalFixedDarkMenu

object ChatAppearance {
    /**
     * The palette is pinned to DAY, so chat colors do not follow the current solar phase.
     */
    val contentPalette: SolarThemePalette = SolarThemePalettes.basePalette(SolarPhase.DAY)
    val accent = contentPalette.accent
    val error = contentPalette.vermilion
    val goldenGlow = contentPalette.goldenGlow
    val secondary = Color.White.copy(alpha = 0.75f)
    val disabled = Color.White.copy(alpha = 0.35f)
    val controlSurface = Color.Black.copy(alpha = 0.16f)
    val inputSurface = Color.White.copy(alpha = 0.06f)
    val menuSurface = Color(0xFF29252C)
    val contentShadow: FcShadowToken = FcShadows.createLayer(2, dark = false)
}

/**
 * Fixed dark theme for chat and its shared menu surfaces.
 *
 * Typography and shapes are taken from the enclosing theme.
 */
@Composable
fun ChatTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalFixedDarkMenu provides true) {
        val ca = ChatAppearance
        // Only the listed roles are set; every other color role keeps darkColorScheme's defaults.
        val chatColorScheme = darkColorScheme(
            primary = Color.White,
            onPrimary = Color.Black,
            background = Color.Black,
            onBackground = Color.White,
            surface = ca.menuSurface,
            onSurface = Color.White,
            onSurfaceVariant = ca.secondary,
            outline = ca.disabled,
        )

        val currentTypography = MaterialTheme.typography
        val currentShapes = MaterialTheme.shapes

        MaterialTheme(
            colorScheme = chatColorScheme,
            typography = currentTypography,
            shapes = currentShapes,
            content = content
        )
    }
}

/**
 * When block is false, the receiver is returned unchanged, so neither the semantics nor the
 * pointer handler is attached.
 */
fun Modifier.blockChatInput(block: Boolean): Modifier =
    if (!block) this
    else this
        .clearAndSetSemantics {}
        .pointerInput(Unit) {
            awaitPointerEventScope {
                // The loop only ends when the pointerInput coroutine is cancelled, for example
                // when block becomes false and this modifier leaves the chain.
                while (true) {
                    // The Initial pass reaches this parent before its children. Consuming here
                    // means child gesture detectors that check consumption ignore taps and drags.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.forEach { it.consume() }
                }
            }
        }
