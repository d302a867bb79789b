/*
 * Builds the lazy column for the steps, using the scroll modifier and padding that the enclosing
 * scroll-transition container provides. Its item content comes from GameSessionStepsLambda, which
 * is handed every constructor value unchanged, including the shared viewport. The column adds no
 * spacing of its own between items.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.ChapterDetail
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.eltatec.ui.component.main.screen.GameSessionStepsLambda

internal class StepsScrollContentLambda(
    private val chapterRevealed: Boolean,
    private val chapter: ChapterDetail,
    private val sessionId: String?,
    private val game: GameDetail?,
    private val showChapter: Boolean,
    private val steps: List<StepDetail>,
    private val model: PlanetViewModel,
    private val onPrimary: () -> Unit,
    private val onStepSelected: (DynamicLayout) -> Unit,
    private val onSecondary: () -> Unit,
    private val gameId: String,
    private val revealed: Boolean,
    private val viewport: VerticalScrollTransitionViewport
) {

    /**
     * Neither argument is altered here, so scroll behaviour and insets stay as the container set
     * them.
     */
    @Composable
    operator fun invoke(scrollModifier: Modifier, scrollPadding: PaddingValues) {
        // A new GameSessionStepsLambda is built on each invocation and serves as the column's
        // LazyListScope content.
        LazyColumn(
            modifier = scrollModifier,
            contentPadding = scrollPadding,
            verticalArrangement = Arrangement.spacedBy(0.dp),
            content = GameSessionStepsLambda(chapterRevealed, chapter, sessionId, game, showChapter, steps, model, onPrimary, onStepSelected, onSecondary, gameId, revealed, viewport)
        )
    }
}
