/*
 * Renders the back layer: the main page and each destination are shown as one page stack, followed
 * by the traveling card stage. The receiver scope is published through
 * LocalPageSharedTransitionScope so nested content can take part in shared transitions.
 * TravelingCards state decides the blur behind the stack, and TravelingCards.pageSeek drives page
 * changes. Focus anywhere in the stack is mirrored into focusState.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.runtime.CompositionLocalProvider

import com.dalbenex.eltatec.ui.component.common.KeptPageStack
import com.dalbenex.eltatec.ui.component.common.TravelingCardStage
import com.dalbenex.eltatec.ui.component.common.LocalPageSharedTransitionScope
import com.dalbenex.eltatec.ui.component.common.LocalPageVisibilityScope
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii

@Composable
fun SharedTransitionScope.MainBackLayerSharedContent(
    mainViewModel: MainViewModel,
    saveableStateHolder: SaveableStateHolder,
    focusState: MutableState<Boolean>,
    planetViewModel: PlanetViewModel,
) {
    CompositionLocalProvider(LocalPageSharedTransitionScope provides this) {
        // When true the stack shows no blur; when false it blurs up to 8 dp.
        val hasPlaneSelectionDepth = if (TravelingCards.pageSeek.interactive) {
            // While the seek is interactive, blur stays off.
            true
        } else {
            // When seek is settled (not interactive), the detail content code must have a known layout
            val code = TravelingCards.detailContentCode
            // Example: detailContentCode is set but has no entry in layouts yet, so this gives
            // false and the stack blurs at 8 dp.
            code != null && TravelingCards.layouts.containsKey(code)
        }
        // The main page is always first, so the stack is never empty; destinations follow in
        // destinationStack order.
        val viewStates = listOf(ViewState.MainPage(mainViewModel.currentScreen)) +
            mainViewModel.destinationStack.map { destination ->
                ViewState.Destination(destination)
            }
        // Destination keys use the runtime class name, so two destinations of the same class share
        // one key and its saved state. Blur tweens linearly over half the Small movement duration.
        KeptPageStack(
            stack = viewStates,
            pageKey = { viewState ->
                when (viewState) {
                    is ViewState.MainPage -> "Page_${viewState.page.name}"
                    is ViewState.Destination -> "Dest_${viewState.destination::class.java.name}"
                }
            },
            saveableStateHolder = saveableStateHolder,
            modifier = Modifier
                .fillMaxSize()
                .focusGroup()
                .onFocusChanged { focusState.value = it.hasFocus },
            label = "BackLayerBlurReplace",
            blurRadius = if (hasPlaneSelectionDepth) 0f else 8f,
            animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small),
            blurSpec = tween(
                durationMillis = FcMotion.durationMillis(FcMotion.Movement.Small) / 2,
                delayMillis = 0,
                easing = LinearEasing,
            ),
            contentLocal = LocalPageVisibilityScope,
            seek = TravelingCards.pageSeek,
            content = { viewState ->
                MainBackLayerStateLambda(mainViewModel, planetViewModel)(viewState)
            },
        )

        // Composed after the stack inside the same provider, so it also sees the published shared
        // transition scope.
        TravelingCardStage(
            color = FcColors.surface,
            cornerRadius = FcRadii.bento,
        )
    }
}
