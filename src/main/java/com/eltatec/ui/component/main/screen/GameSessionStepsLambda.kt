/*
 * Builds the lazy-list content for a game session's step list: an optional chapter panel item,
 * then a spacing item, then one row per step. The class is itself a function of LazyListScope, so
 * it can be passed wherever list content is expected. Each item's body constructs another function
 * object, CurrentChapterPanelLambda or StepItemLambda, and invokes it at once with the item scope.
 * All inputs are fixed at construction, so changed flags or steps need a new instance.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.ChapterDetail
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.screen.CurrentChapterPanelLambda
import com.dalbenex.eltatec.ui.component.main.screen.StepItemLambda
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

/**
 * 游戏会话详情页的步骤列表内容：
 * 章节有步骤且可进入时显示章节内容，随后为列表标题与逐条步骤行。
 */
class GameSessionStepsLambda(
    private val showChapter: Boolean,
    private val chapter: ChapterDetail?,
    private val sessionId: String?,
    private val game: GameDetail?,
    private val showItems: Boolean,
    private val items: List<StepDetail>,
    private val viewModel: PlanetViewModel,
    private val onEnter: () -> Unit,
    private val onStepSelected: (DynamicLayout) -> Unit,
    private val onClose: () -> Unit,
    private val stepId: String,
    private val highlight: Boolean,
    private val scrollViewport: VerticalScrollTransitionViewport,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // The panel needs a chapter with at least one step, and it needs either no session or a
        // session whose game activity allows entering chapters; with a session id but a null game
        // or activity, the panel is hidden.
        if (showChapter && chapter != null && !chapter.steps.isNullOrEmpty() && (sessionId == null || game?.activity?.canEnterChapters == true)) {
            p1.item {
                CurrentChapterPanelLambda(
                    chapter = chapter,
                    sessionId = sessionId,
                    model = viewModel,
                    onPrimary = onEnter,
                    onStepSelected = onStepSelected,
                    onSecondary = onClose,
                    gameId = stepId,
                    game = game,
                )(this)
            }
        }
        // The spacer checks only the flags, the chapter and the step list, not the chapter's own
        // steps or canEnterChapters, so it can appear while the panel above it is hidden.
        if (showChapter && showItems && chapter != null && items.isNotEmpty()) {
            p1.item {
                GameSessionItemsHeader()
            }
        }
        // With the rows hidden or no steps there is nothing more to add, so the header check above
        // is the last item emitted.
        if (!showItems || items.isEmpty()) return
        // Keys are list positions, not step identities, so removing the first step gives every
        // following row a new key.
        p1.itemsIndexed(
            items,
            key = { index, _ -> index }
        ) { index, _ ->
            StepItemLambda(
                items = items,
                completedStepsRevealed = highlight,
                stepsViewport = scrollViewport,
                completed = items,
                onOpenDynamicLayout = onStepSelected,
            )(this, index)
        }
    }
}

/** Separates the current chapter from the step rows below it. */
@Composable
private fun GameSessionItemsHeader() {
    Spacer(Modifier.height(FcSpacing.loose))
}
