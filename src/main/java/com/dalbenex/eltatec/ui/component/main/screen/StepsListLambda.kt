/*
 * Lays out the scrollable step list inside a scroll-transition container. It creates one viewport
 * that the container and the list content share, so edge transitions follow the list's scroll. The
 * container gets the caller's modifier and padding, then hands its own scroll modifier and padding
 * to a StepsScrollContentLambda. That lambda receives every constructor value plus the reveal and
 * show flags given at call time.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.ChapterDetail
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.ui.component.common.ScrollTransitionContainer
import com.dalbenex.eltatec.ui.component.common.rememberVerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.eltatec.ui.component.main.screen.drawerVisibleHeight

internal class StepsListLambda(
    private val chapter: ChapterDetail,
    private val sessionId: String?,
    private val game: GameDetail?,
    private val steps: List<StepDetail>,
    private val model: PlanetViewModel,
    private val onPrimary: () -> Unit,
    private val onStepSelected: (DynamicLayout) -> Unit,
    private val onSecondary: () -> Unit,
    private val gameId: String,
    private val revealed: Boolean
) {

    @Composable
    operator fun invoke(
        listModifier: Modifier,
        chapterRevealed: Boolean,
        showChapter: Boolean,
        horizontalPadding: Dp
    ) {
        // The viewport is remembered, so the same instance survives recomposition and is passed
        // both to the container and to the content.
        val stepsViewport = rememberVerticalScrollTransitionViewport()
        // Bottom padding is the loose spacing plus drawerVisibleHeight(), so the list's end is
        // padded by the drawer's visible height on top of the usual gap.
        ScrollTransitionContainer(
            viewport = stepsViewport,
            modifier = listModifier,
            contentPadding = PaddingValues(
                start = horizontalPadding,
                top = FcSpacing.tight,
                end = horizontalPadding,
                bottom = FcSpacing.loose + drawerVisibleHeight()
            ),
            content = { scrollModifier, scrollPadding ->
                StepsScrollContentLambda(chapterRevealed, chapter, sessionId, game, showChapter, steps, model, onPrimary, onStepSelected, onSecondary, gameId, revealed, stepsViewport)(scrollModifier, scrollPadding)
            }
        )
    }
}
