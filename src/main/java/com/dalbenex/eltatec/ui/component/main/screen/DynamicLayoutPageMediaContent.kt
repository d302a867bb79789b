/*
 * Renders one pager page by handing a media host the page number, the shared page index, the
 * media-ready flag, the pager state and the scroll gate, with the page's slot content as its body.
 * Every other constructor value is passed through unchanged to the slot content. A new
 * slot-content object is built on each call of invoke.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.view.View
import androidx.activity.ComponentActivity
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
import com.eltatec.ui.component.main.screen.SquarePageMediaHost

/**
 * The first five parameters feed only the host; pagerState and page also reach the slot content.
 * onSquareClick is non-null here, though the slot content also accepts null.
 */
internal class DynamicLayoutPageMediaContent(
// parameters
    private val page: Int,
    private val pageIndex: MutableIntState,
    private val mediaReady: MutableState<Boolean>,
    private val pagerState: PagerState,
    private val scrollGate: SquareScrollWorkGate,
    private val isSelected: Boolean,
    private val response: PagingSquareResponse,
    private val pageIndexState: State<Int>,
    private val bounds: SquarePageBounds,
    private val grid: SquarePackingGrid,
    private val density: Density,
    private val showBadge: Boolean,
    private val showTitle: Boolean,
    private val scope: CoroutineScope,
    private val view: View,
    private val focus: SquareInteractionFocus,
    private val onSquareClick: (Square) -> Unit,
    private val activity: ComponentActivity,
    private val model: MainViewModel,
    private val onFourStrings: (String, String, String, String) -> Unit,
    private val onString: (String) -> Unit,
    private val onSquareAction: (Square) -> Unit,
    private val isStatic: Boolean,
    private val onIndex1: (Int) -> Unit,
    private val onIndex2: (Int) -> Unit,
    private val onUserInterest: (UserInterest) -> Unit,
    private val onSquareOther: (Square) -> Unit,
): @androidx.compose.runtime.Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Arguments are positional, so their order must match the DynamicLayoutPageSlotsContent
        // constructor exactly. Swapping two values of the same type, such as onIndex1 and
        // onIndex2, would still compile.
        SquarePageMediaHost(page, pageIndex, mediaReady, pagerState, scrollGate, DynamicLayoutPageSlotsContent(isSelected, pagerState, page, response, pageIndexState, bounds, grid, density, showBadge, showTitle, scope, view, focus, onSquareClick, activity, model, onFourStrings, onString, onSquareAction, isStatic, onIndex1, onIndex2, onUserInterest, onSquareOther))
    }
}
