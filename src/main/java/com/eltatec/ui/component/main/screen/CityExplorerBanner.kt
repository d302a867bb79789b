/*
 * Renders a tappable, dismissible banner card whose title and optional subtitle scroll as
 * marquees. Its colours come from a named colour pair or from light and dark defaults. The caller
 * drives it through visible, which gates marquee scrolling, icon activity and the close button,
 * and through two callbacks: tapping the card calls onClick and the close button calls onClose.
 * Touch exploration state is read from the system AccessibilityManager and kept current by a
 * listener that lives as long as the composable, so scrolling stops while a screen reader
 * explores.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.ColorPairInventory
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

@Composable
fun CityExplorerBanner(
    content: CityExplorerBannerContent,
    visible: Boolean,
    onClick: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is needed only to fetch the accessibility service below.
    val context = LocalContext.current
    // The theme phase is read during composition; dark picks which default plate and ink colours
    // apply.
    val dark = SolarThemeController.activePhase.isDark

    // The colour pair is looked up by name; an unknown name falls back to the
    // default plate and ink colours.
    val colors = content.colorPair
        ?.takeIf { ColorPairInventory.findPair(it) != null }
        ?.let { ColorPairInventory.heroColorsFor(it) }
    val plate = colors?.plate ?: defaultPlateColor(dark)
    // Default ink colour when no colour pair resolves.
    val ink = colors?.text ?: cityExplorerBannerContentColor(dark)

    // The marquee stays still while touch exploration is on or the banner is not visible.
    val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // Keyed on the manager so a different manager re-reads the initial state, which comes from
    // isTouchExplorationEnabled so the first frame is right before any listener callback arrives.
    var scanning by remember(accessibilityManager) {
        mutableStateOf(accessibilityManager.isTouchExplorationEnabled)
    }
    // The listener keeps scanning in sync with system changes, and onDispose removes it so the
    // manager holds no callback into a composition that has left; it is keyed on the same manager
    // as the remembered state.
    DisposableEffect(accessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled -> scanning = enabled }
        accessibilityManager.addTouchExplorationStateChangeListener(listener)
        onDispose { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
    }
    // For example, visible true with touch exploration off gives true, while a hidden banner or
    // touch exploration on gives false and both text lines stay static.
    val marqueeOn = visible && !scanning

    // A tap on the banner outside its close button goes to onClick.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxSize(),
        shape = createSquircleShape(FcRadii.panel),
        color = plate,
    ) {
        // Laid out as optional icon, weighted text column and close button, with FcSpacing.tight
        // as both the side padding and the gap between them.
        Row(
            modifier = Modifier.padding(horizontal = FcSpacing.tight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        ) {
            // Optional label icon, tinted by its label colour or else by the ink colour.
            content.icon?.let { icon ->
                val tint = findColorByName(icon.labelColor)
                    ?.let { Color(it.argb.toInt()) }
                    ?: ink
                // Animation is null unless the icon defines one, isActive follows visible, and the
                // identity string is built from the icon name.
                PlanetSymbolIcon(
                    image = resolveIcon(
                        Icons.Filled.Circle,
                        icon.icon,
                    ),
                    animation = icon.iconAnimation?.playable(icon.iconEffect),
                    isActive = visible,
                    modifier = Modifier.size(scaledDimension(28.dp)),
                    color = tint,
                    identity = "gameBoard:${icon.icon}",
                )
            }

            // weight(1f) gives the column all width left after the icon and close button, so long
            // text is clipped to one line and scrolls instead of pushing the button out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null title shows as an empty line, so the layout keeps its height; iterations
                // of 0 leaves the text still.
                Text(
                    text = content.title.orEmpty(),
                    // Marquee only while visible AND not under touch exploration;
                    // otherwise a static single line.
                    modifier = Modifier.basicMarquee(iterations = if (marqueeOn) Int.MAX_VALUE else 0),
                    color = ink,
                    fontFamily = fontFamilySimplifedChinese,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                )
                // A null or blank subtitle drops the second line entirely; otherwise it is drawn
                // in the ink colour at 70% alpha.
                content.subtitle?.takeIf { it.isNotBlank() }?.let { subtitle ->
                    Text(
                        text = subtitle,
                        modifier = Modifier.basicMarquee(iterations = if (marqueeOn) Int.MAX_VALUE else 0),
                        color = ink.copy(alpha = 0.7f),
                        fontFamily = fontFamilySimplifedChinese,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The button is disabled while the banner is not visible, so onClose cannot fire from
            // a hidden banner.
            IconButton(onClick = onClose, enabled = visible) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = stringResource(R.string.close_banner_description),
                    tint = ink,
                )
            }
        }
    }
}

/** Text and icon colour used when no colour pair resolves. */
fun cityExplorerBannerContentColor(dark: Boolean): Color =
    if (dark) Color(0.88f, 0.64f, 0.1f) else Color(0.08f, 0.07f, 0.05f)

/**
 * Background used when no colour pair resolves: near-black in the dark theme, a saturated yellow
 * in the light one.
 */
fun defaultPlateColor(dark: Boolean): Color {
    return if (dark) {
        Color(0.06f, 0.06f, 0.06f)
    } else {
        Color(1.0f, 0.78f, 0.0f)
    }
}
