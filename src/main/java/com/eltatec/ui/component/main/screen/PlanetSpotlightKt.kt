/*
 * Feeds one controller focus state into an Animatable for a single id. A coroutine watches the
 * focus value and selectionRevision, springs when the revision has moved and animations are
 * enabled, and snaps otherwise. The returned lambda reads the animated value whenever it is
 * called.
 */
@file:JvmName("PlanetSpotlightKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.flow.collectLatest

/** Returns the animated spotlight scale for [id]; it springs when the selection changes and snaps otherwise. */
@Composable
fun rememberPlanetSpotlightScale(
    controller: PlanetSpotlightController,
    id: String,
    animationsEnabled: Boolean
): () -> Float {
    val state = remember(controller, id) { controller.focusStateFor(id) }
    val animated = remember(state) { Animatable(state.floatValue) }
    LaunchedEffect(state, animationsEnabled) {
        // Captured at launch, so the first emission counts as a selection change only if the
        // revision moved in between.
        var lastSelectionRevision = controller.selectionRevision
        // collectLatest cancels a running spring when a newer target or revision arrives.
        snapshotFlow { state.floatValue to controller.selectionRevision }.collectLatest { (target, revision) ->
            val selectionChanged = revision != lastSelectionRevision
            lastSelectionRevision = revision
            if (selectionChanged && animationsEnabled) {
                animated.animateTo(
                    target,
                    FcMotion.springSpec(FcMotion.Movement.Medium, FcMotion.Bounce.Gentle)
                )
            } else {
                animated.snapTo(target)
            }
        }
    }
    // Remembered per Animatable, so callers receive a stable lambda identity across
    // recompositions.
    return remember(animated) { { animated.value } }
}
