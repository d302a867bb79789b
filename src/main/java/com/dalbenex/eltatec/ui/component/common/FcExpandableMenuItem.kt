/*
 * Shows a dropdown row that opens and closes an indented, animated section of actions beneath it.
 * Each row remembers an identity token and counts as expanded when the shared MenuExpansionState's
 * active value equals that token. Clicking the row passes the token to toggle. When no ancestor
 * provides LocalMenuExpansionState, each row falls back to a state of its own.
 * FcAnimatedMenuSection runs two float animations: a spring for the height, handed to
 * MenuSectionMeasurePolicy, and a tween for the alpha, applied in a graphics layer.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

/** Shared expansion state, so only one row of a menu is expanded at a time. */
internal val LocalMenuExpansionState: ProvidableCompositionLocal<MenuExpansionState?> =
    staticCompositionLocalOf { null }

/**
 * A dropdown row (with an optional subtitle under its text) that opens/closes an inline submenu of
 * [actions] inside the same popup.
 */
@Composable
fun FcExpandableMenuItem(
    text: @Composable () -> Unit,
    subtitle: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    actions: @Composable ColumnScope.() -> Unit,
) {
    // Used only when no ancestor provides LocalMenuExpansionState, in which case this row expands
    // independently of its siblings.
    val fallbackState = remember { MenuExpansionState() }
    val state = LocalMenuExpansionState.current ?: fallbackState
    // A plain object compared by identity, kept across recompositions, so the shared state can
    // tell this row apart from every other row.
    val token = remember { Any() }
    // Expansion is not stored in the row; it is read from whichever token the state currently
    // marks as active.
    val expanded = state.active == token

    // With a subtitle, the text and subtitle are stacked in a Column inside the single text slot.
    FcDropdownMenuItem(
        text = if (subtitle == null) text else { { Column { text(); subtitle() } } },
        onClick = { state.toggle(token) },
        leadingIcon = leadingIcon,
        trailingIcon = {
            FcMenuDisclosureIcon(expanded)
        },
    )
    // Emitted as a sibling after the row, so the actions appear directly below it in the popup.
    FcAnimatedMenuSection(expanded = expanded, content = actions)
}

@Composable
internal fun FcAnimatedMenuSection(
    expanded: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Progress runs from 0 when collapsed to 1 when expanded.
    val height = animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = FcMotion.springSpec(),
        label = "menuSectionHeight",
    )
    val alpha = animateFloatAsState(
        targetValue = if (expanded) 1f else 0f,
        animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small),
        label = "menuSectionAlpha",
    )
    // The State object is passed rather than its value, so this policy, created only once, reads
    // the current height progress whenever it measures.
    val measurePolicy = remember {
        MenuSectionMeasurePolicy(TransitionStateProvider(height, 1))
    }
    // The measure policy scales the section's height; the graphics layer fades its content.
    Layout(
        content = {
            Column(
                modifier = Modifier
                    .padding(start = FcSpacing.loose)
                    .graphicsLayer { this.alpha = alpha.value },
                content = content,
            )
        },
        modifier = Modifier.clipToBounds(),
        measurePolicy = measurePolicy,
    )
}
