/*
 * Builds the current chapter's step panel. It passes the chapter's steps to CurrentChapterPanel,
 * together with a step handler built from the session, view model, callbacks and game id, and a
 * step predicate built from the session and game.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.ChapterDetail
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.eltatec.ui.component.main.screen.CurrentChapterPanel
import com.eltatec.ui.component.main.screen.ScreenActionHandler2
import com.eltatec.ui.component.main.screen.ExperienceSummaryLambda
import com.dalbenex.eltatec.data.model.websocket.StepDetail

internal class CurrentChapterPanelLambda(
    private val chapter: ChapterDetail,
    private val sessionId: String?,
    private val model: PlanetViewModel,
    private val onPrimary: () -> Unit,
    private val onStepSelected: (DynamicLayout) -> Unit,
    private val onSecondary: () -> Unit,
    private val gameId: String,
    private val game: GameDetail?,
) {

    /**
     * Both objects are cast unchecked to step function types. game must be non-null here, because
     * game!! throws NullPointerException otherwise.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null step list reaches the panel as an empty list.
        CurrentChapterPanel(
            chapter.steps.orEmpty(),
            ScreenActionHandler2(sessionId, model, onPrimary, onStepSelected, onSecondary, gameId) as (StepDetail) -> Unit,
            ExperienceSummaryLambda(sessionId, game!!) as (StepDetail) -> Boolean,

        )
    }
}
