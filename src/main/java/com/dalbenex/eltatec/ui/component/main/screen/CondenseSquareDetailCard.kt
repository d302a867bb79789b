/*
 * Springs the detail card's height back to its feed frame when returning, while scrolling its
 * content to the top in parallel; otherwise it only resets a visible card.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.condenseSquareDetailCard(
    returning: Boolean,
    detailCardVisible: Boolean,
    detailCardHeightDp: Animatable<Float, AnimationVector1D>,
    pageSquare: Square,
    detailScrollState: ScrollState,
    detailCardHeight: MutableState<Float>
) {
    if (!returning) {
        if (detailCardVisible) {
            // Not returning: a visible card's height is snapped to NaN, with no animation.
            detailCardHeightDp.snapTo(Float.NaN)
        }
        return
    }
    // The target is the frame's bottom minus top, e.g. 340 - 100 = 240; with no frame for this
    // contentCode, nothing animates.
    val targetHeightPx = TravelingCards.feedFrames[pageSquare.contentCode]
        ?.let { it.bottom - it.top } ?: return
    // Launched separately so the scroll runs alongside the height spring, which suspends until
    // done.
    launch {
        detailScrollState.animateScrollTo(
            0,
            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium)
        )
    }
    // Snapping to the current measured height first makes the spring start from it.
    detailCardHeightDp.snapTo(detailCardHeight.value)
    detailCardHeightDp.animateTo(
        targetValue = targetHeightPx,
        animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium)
    )
}
