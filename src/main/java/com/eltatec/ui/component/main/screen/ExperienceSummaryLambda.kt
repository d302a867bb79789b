/*
 * One function object with two roles, chosen by the private kind. Kind 0 takes a LazyListScope and
 * adds a single summary item for the game. Kind 1 takes a StepDetail and returns a Boolean about
 * that step. Each public constructor fixes the kind, so the order of the arguments alone selects
 * the role.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.LazyListScope
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.ui.component.main.isStepActionable
import com.dalbenex.eltatec.ui.component.main.screen.StaticAdventureSummaryItem

class ExperienceSummaryLambda private constructor(
    val kind: Int,
    val title: String?,
    val game: GameDetail,
) : (Any?) -> Any? {
    /** Adds the static adventure summary item to a lazy column. */
    constructor(game: GameDetail, title: String?) : this(
        kind = 0,
        title = title,
        game = game,
    )

    /** Tells whether a step may be opened. */
    constructor(title: String?, game: GameDetail) : this(
        kind = 1,
        title = title,
        game = game,
    )

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                val scope = p1 as LazyListScope
                scope.item {
                    // A null title is shown as an empty string.
                    StaticAdventureSummaryItem(game, title.orEmpty())
                }
            }
            else -> {
                val step = p1 as StepDetail
                // With no title, only the step's own canViewDetail flag decides. With a title, the
                // result depends on the game's activity through isStepActionable.
                if (title == null) {
                    step.canViewDetail
                } else {
                    isStepActionable(step, game.activity)
                }
            }
        }
    }
}
