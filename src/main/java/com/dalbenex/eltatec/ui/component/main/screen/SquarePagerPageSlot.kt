/*
 * Pager page content that looks up the response for a page key, validates that response's grid
 * ratio and, when it is valid, composes the dynamic layout media content inside a prepared-page
 * container. Data flows from the response list through the page key into a packing grid of columns
 * and rows, then into the media content along with the shared playback page, pager state, scroll
 * gate, focus, activity, view model and callbacks. All of that shared state is fixed at
 * construction; each invocation only reads it. The pager calls invoke once per page it composes,
 * so every page works from the same response list and callbacks.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlinx.coroutines.CoroutineScope
import com.eltatec.ui.component.main.screen.SquareInteractionFocus
import com.eltatec.ui.component.main.screen.SquarePackingGrid
import com.eltatec.ui.component.main.screen.SquarePageBounds
import com.eltatec.ui.component.main.screen.SquareScrollWorkGate
import com.eltatec.ui.component.main.screen.SquarePreparedPage

/** Pager page content: renders a page only when its response has a usable grid ratio. */
private class SquarePagerPageSlot(
    private val responses: List<PagingSquareResponse>,
    private val playbackPage: MutableIntState,
    private val pagerState: PagerState,
    private val flag: MutableState<Boolean>,
    private val scrollWorkGate: SquareScrollWorkGate,
    private val visible: Boolean,
    private val pageIndex: State<Int>,
    private val bounds: SquarePageBounds,
    private val density: Density,
    private val allowPlayback: Boolean,
    private val allowInteraction: Boolean,
    private val scope: CoroutineScope,
    private val view: View,
    private val focus: SquareInteractionFocus,
    private val onSquareClick: (Square) -> Unit,
    private val activity: ComponentActivity,
    private val viewModel: MainViewModel,
    private val onStringsAction: (String, String, String, String) -> Unit,
    private val onStringAction: (String) -> Unit,
    private val onSquareAction: (Square) -> Unit,
    private val showBadge: Boolean,
    private val onIndexChange: (Int) -> Unit,
    private val onIndexSelect: (Int) -> Unit,
    private val onInterestChange: (UserInterest) -> Unit,
    private val onSquareSelect: (Square) -> Unit,
) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(pagerScope: PagerScope, pageKey: Int) {
        // A page key outside the response list, including a negative one, returns before any
        // content is emitted, so that page stays empty.
        val response = responses.getOrNull(pageKey) ?: return
        val ratio = response.pageGridRatio
        // A grid needs exactly two ratio values, each within 1..48.
        if (ratio.size != 2 || ratio.any { it !in 1..48 }) return
        // The first ratio value becomes the column count and the second the row count; for example
        // a ratio of [3, 4] gives a grid 3 columns wide and 4 rows high.
        val grid = SquarePackingGrid(columns = ratio[0], rows = ratio[1])
        // An invalid ratio has already returned, leaving that page blank. The page's media host
        // and slots are composed once the page is prepared.
        SquarePreparedPage(pageKey, playbackPage, pagerState) {
            // The media content is built as an object and invoked at once with (), so it composes
            // inside the prepared-page block; it is rebuilt from the current arguments whenever
            // this block recomposes.
            DynamicLayoutPageMediaContent(
                page = pageKey,
                pageIndex = playbackPage,
                mediaReady = flag,
                pagerState = pagerState,
                scrollGate = scrollWorkGate,
                isSelected = visible,
                response = response,
                pageIndexState = pageIndex,
                bounds = bounds,
                grid = grid,
                density = density,
                showBadge = allowPlayback,
                showTitle = allowInteraction,
                scope = scope,
                view = view,
                focus = focus,
                onSquareClick = onSquareClick,
                activity = activity,
                model = viewModel,
                onFourStrings = onStringsAction,
                onString = onStringAction,
                onSquareAction = onSquareAction,
                isStatic = showBadge,
                onIndex1 = onIndexChange,
                onIndex2 = onIndexSelect,
                onUserInterest = onInterestChange,
                onSquareOther = onSquareSelect,
            )()
        }
    }
}
