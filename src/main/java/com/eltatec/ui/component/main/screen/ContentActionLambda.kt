/*
 * Bundles four square actions behind one no-argument function, with kind choosing which runs on
 * invoke. Kind 2 starts a feed flight for the square's content and hands beginFeedFlight a kind 1
 * instance, which scrolls to the square and then navigates to its content detail.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

class ContentActionLambda(
    val viewModel: MainViewModel,
    val square: Square,
    val kind: Int,
) : () -> Any? {
    /**
     * Two-argument form that fixes kind to 2, the feed-flight action.
     */
    constructor(square: Square, viewModel: MainViewModel) : this(viewModel, square, 2)

    override operator fun invoke(): Any? = when (kind) {
        0 -> {
            val contentCode = square.contentCode
            val activeNode = viewModel.backStack.lastOrNull()
            // Disables square layout updates only when the top of the back stack equals this
            // square's detail destination; an empty back stack gives null and skips it.
            if (activeNode == NavigationDestination.ContentDetail(contentCode)) {
                viewModel.enablesSquareLayoutUpdate(false)
            }
            Unit
        }
        1 -> {
            viewModel.scrollToSquareId(square)
            viewModel.navigateTo(
                NavigationDestination.ContentDetail(square.contentCode),
                false,
            )
            Unit
        }
        2 -> {
            TravelingCards.beginFeedFlight(square.contentCode, ContentActionLambda(viewModel, square, 1))
        }
        else -> {
            // Every kind other than 0 to 2 hands the square id to the view model.
            viewModel.handleSquareAction(square.id)
            Unit
        }
    }
}
