/*
 * Draws a themed dropdown menu as a popup that fades in and out, plus menu items and a disclosure
 * arrow that rotates with an expanded flag. FcDropdownMenu keeps the popup composed while its
 * alpha animates back to zero after expanded turns false, and swallows touches during that fade.
 * Inside the popup it supplies a recoloured MaterialTheme and two composition locals. Each
 * FcDropdownMenuItem writes its icon flags into one of them, a MenuIconColumns holder, and reads
 * its leading and trailing flags to decide whether to reserve empty icon slots.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.Surface
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcElevations
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape

/**
 *
 * [offset] — позиционный сдвиг относительно якоря.
 *
 */
@Composable
@JvmName("FcDropdownMenu_erLkjtk")
fun FcDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    scrollState: ScrollState = rememberScrollState(),
    properties: PopupProperties = PopupProperties(focusable = true),
    containerColor: Color =
        if (LocalFixedDarkMenu.current) {
            // With LocalFixedDarkMenu set, the container follows the theme surface; otherwise it
            // uses the app palette's surface whatever the theme.
            MaterialTheme.colorScheme.surface
        } else {
            FcColors.surface
        },
    content: @Composable ColumnScope.() -> Unit,
) {
    // Alpha starts at 0 on first composition, so the very first open also fades in from
    // transparent.
    val alpha = remember { Animatable(0f) }
    // Restarts on every change of expanded and cancels any running fade: opening runs 150 ms
    // toward 1, closing 100 ms toward 0.
    LaunchedEffect(expanded) {
        alpha.animateTo(
            if (expanded) 1f else 0f,
            animationSpec = FcMotion.tweenSpecFromMillis(if (expanded) 150.0 else 100.0),
        )
    }

    val menuShape = createSquircleShape(FcRadii.card)

    // Text is light when the fixed dark menu is set or the active solar phase is dark; the same
    // flag also picks the border below.
    val isTextDark = LocalFixedDarkMenu.current || SolarThemeController.activePhase.isDark
    val baseTextColor = if (isTextDark) Color.White else Color.Black

    // Outside the fixed dark menu, onSurface and onSurfaceVariant are replaced so item text
    // contrasts with the fixed surface colour; onSurfaceVariant is the same colour at 65% alpha.
    val menuColorScheme =
        if (LocalFixedDarkMenu.current) {
            MaterialTheme.colorScheme
        } else {
            MaterialTheme.colorScheme.copy(
                onSurface = baseTextColor,
                onSurfaceVariant = baseTextColor.copy(alpha = 0.65f),
            )
        }

    // Stays composed while alpha is above 0, so the close animation can play after expanded
    // becomes false; nothing is shown when LocalLayerInteractionEnabled is false.
    if (LocalLayerInteractionEnabled.current && (expanded || alpha.value > 0f)) {
        val density = LocalDensity.current
        val windowInfo = LocalWindowInfo.current

        // Edge margin of 16.dp.
        val minMargin = with(density) { 16.dp.roundToPx() }

        // Offsets are rounded to whole pixels, so the remembered provider is rebuilt only when
        // those pixel values or the margin change.
        val stableOffsetX = with(density) { offset.x.roundToPx() }
        val stableOffsetY = with(density) { offset.y.roundToPx() }

        val stablePositionProvider =
            remember(stableOffsetX, stableOffsetY, minMargin) {
                StableMenuPositionProvider(
                    stableOffsetX,
                    stableOffsetY,
                    minMargin,
                )
            }

        // Window size in dp feeds the width and height caps; a 1080 px wide window at density 2.75
        // gives about 392.7 dp.
        val windowWidthDp = with(density) { windowInfo.containerSize.width.toDp().value }
        val windowHeightDp = with(density) { windowInfo.containerSize.height.toDp().value }

        // Remembered inside the visible branch, so a fresh holder is made each time the menu opens
        // again after fully fading out.
        val menuIconColumns = remember { MenuIconColumns() }
        val menuExpansionState = remember { MenuExpansionState() }

        Popup(
            popupPositionProvider = stablePositionProvider,
            onDismissRequest = onDismissRequest,
            properties = properties,
        ) {
            // While closing, the menu swallows touches and is hidden from accessibility.
            val popupTouchModifier =
                if (!expanded) {
                    Modifier
                        .clearAndSetSemantics { disabled() }
                        .pointerInput(Unit) {
                            awaitPointerEventScope {
                                while (true) {
                                    // Consumes every change in the Initial pass, before the items
                                    // see it, so nothing can be clicked during the fade-out; the
                                    // loop runs until its coroutine is cancelled as this modifier
                                    // leaves the chain.
                                    val event = awaitPointerEvent(androidx.compose.ui.input.pointer.PointerEventPass.Initial)
                                    event.changes.forEach { it.consume() }
                                }
                            }
                        }
                } else {
                    Modifier
                }

            // Width is capped at the window width minus 32 dp but never below 48 dp: a 392 dp
            // window allows 360 dp, and a 60 dp window still allows 48 dp. Alpha is read inside
            // the layer block, so the fade covers the whole surface with its shadow and border.
            val combinedModifier =
                Modifier
                    .widthIn(max = (windowWidthDp - 32f).dp.coerceAtLeast(48.dp))
                    .then(popupTouchModifier)
                    .graphicsLayer { this.alpha = alpha.value }

            // Dark text gets a 1 dp border at 12.5% white (0.5 / 4); light text gets a 2 dp border
            // at 50% white.
            val borderWidth = if (isTextDark) 1.dp else 2.dp
            val borderColor = Color.White.copy(alpha = if (isTextDark) (0.5f / 4f) else 0.5f)

            Surface(
                modifier = combinedModifier,
                shape = menuShape,
                color = containerColor,
                tonalElevation = 0.dp,
                shadowElevation = FcElevations.menu,
                border = BorderStroke(borderWidth, borderColor),
            ) {
                // The recoloured scheme applies only inside the menu, so item colours taken from
                // the theme here pick up baseTextColor through onSurface.
                MaterialTheme(colorScheme = menuColorScheme) {
                    CompositionLocalProvider(
                        LocalMenuIconColumns provides menuIconColumns,
                        LocalMenuExpansionState provides menuExpansionState,
                    ) {
                        // The caller's modifier goes on this inner column, not on the surface.
                        // IntrinsicSize.Max makes the column as wide as its widest item, so all
                        // items share one width. Height is capped like width, at window height
                        // minus 32 dp but at least 48 dp, and any overflow scrolls.
                        Column(
                            modifier =
                                modifier
                                    .width(IntrinsicSize.Max)
                                    .heightIn(
                                        max = (windowHeightDp - 32f).dp.coerceAtLeast(48.dp),
                                    ).verticalScroll(scrollState)
                                    .padding(vertical = FcSpacing.gridSeam),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            content()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Фиксированная тёмная палитра меню внутри поддерева.
 */
val LocalFixedDarkMenu = staticCompositionLocalOf { false }

/**
 * Null outside FcDropdownMenu; there, items register no icon flags and reserve no empty icon
 * slots.
 */
private val LocalMenuIconColumns = staticCompositionLocalOf<MenuIconColumns?> { null }

/**
 * Wraps the Material menu item with a fixed 17 sp text style and 24 dp icon boxes. A box is
 * reserved even without an icon when the shared holder's leading or trailing flag is true, which
 * keeps text aligned across items.
 */
@Composable
fun FcDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    colors: MenuItemColors = MenuDefaults.itemColors(),
    contentPadding: PaddingValues = MenuDefaults.DropdownMenuItemContentPadding,
    interactionSource: MutableInteractionSource? = null,
) {
    val iconColumns = LocalMenuIconColumns.current
    // A stable identity object that keys this item's entry in the shared map across
    // recompositions.
    val itemId = remember { Any() }
    val hasLeading = leadingIcon != null
    val hasTrailing = trailingIcon != null

    // The item enters its icon flags in the menu's shared columns map; the entry is removed when it
    // leaves the menu, and also when the holder or either icon flag changes.
    DisposableEffect(iconColumns, hasLeading, hasTrailing) {
        iconColumns?.columns?.put(itemId, hasLeading to hasTrailing)
        onDispose {
            iconColumns?.columns?.remove(itemId)
        }
    }

    DropdownMenuItem(
        text = {
            ProvideTextStyle(
                MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 17.sp,
                    fontWeight = FcFontWeight.default,
                    lineHeight = 22.sp,
                ),
            ) {
                text()
            }
        },
        onClick = onClick,
        modifier = modifier,
        leadingIcon =
            if (leadingIcon != null || iconColumns?.leading == true) {
                {
                    // Stays an empty 24 dp box when this item has no leading icon, so its text
                    // lines up with items that have one.
                    Box(
                        modifier = Modifier.size(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        leadingIcon?.invoke()
                    }
                }
            } else {
                null
            },
        trailingIcon =
            if (trailingIcon != null || iconColumns?.trailing == true) {
                {
                    // The trailing box follows the same rule as the leading one, driven by the
                    // holder's trailing flag.
                    Box(
                        modifier = Modifier.size(24.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        trailingIcon?.invoke()
                    }
                }
            } else {
                null
            },
        enabled = enabled,
        colors = colors,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
    )
}

/**
 * Shows a right arrow that rotates 90 degrees while expanded, using a spring animation. It has no
 * content description, so accessibility services skip it.
 */
@Composable
@JvmName("FcMenuDisclosureIcon_iJQMabo")
fun FcMenuDisclosureIcon(
    expanded: Boolean,
    tint: Color = androidx.compose.material3.LocalContentColor.current,
) {
    // Animates between 0 and 90 degrees with the app's small-movement spring; the label only names
    // the animation for tooling.
    val degrees by animateFloatAsState(
        targetValue = if (expanded) 90f else 0f,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
        label = "menuDisclosure",
    )
    Icon(
        Icons.AutoMirrored.Rounded.KeyboardArrowRight,
        contentDescription = null,
        modifier =
            Modifier
                .size(24.dp)
                .rotate(degrees),
        tint = tint,
    )
}
