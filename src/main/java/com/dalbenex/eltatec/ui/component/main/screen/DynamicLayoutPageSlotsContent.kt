/*
 * Lays out one page as a full-size column whose graphics layer comes from PlacementAlphaLambda. It
 * takes the first non-empty string the grid content yields and starts ActiveVideoUrlSync with it.
 * It also turns each grid entry into an integer rectangle and works out which of its corners touch
 * another rectangle. All of this, plus a shared selectedText state, goes to
 * DynamicLayoutPageItemContent inside SquarePageSlots.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.ui.component.common.FcBentoCorner
import com.dalbenex.eltatec.ui.component.common.PlacementAlphaLambda
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlinx.coroutines.CoroutineScope
import com.eltatec.ui.component.main.screen.ScreenCallbackFunction
import com.eltatec.ui.component.main.screen.SquareInteractionFocus
import com.eltatec.ui.component.main.screen.SquarePackingGrid
import com.eltatec.ui.component.main.screen.SquarePageBounds
import com.eltatec.ui.component.main.screen.SquarePageSlots
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse

/**
 * onSquareClick is nullable here, unlike in the media wrapper that builds this class.
 */
internal class DynamicLayoutPageSlotsContent(
// parameters
    private val isSelected: Boolean,
    private val pagerState: PagerState,
    private val page: Int,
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
    private val onSquareClick: ((Square) -> Unit)?,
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

    /**
     * Needed for the cast of ScreenCallbackFunction(19) to a function type. Generic argument types
     * are erased, so only the function arity can be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke() {
        // The layer block is remembered per isSelected, pagerState and page, so it is replaced
        // only when one of them changes. graphicsLayer runs its block in the layer phase rather
        // than during composition.
        Column(modifier = Modifier.fillMaxSize().graphicsLayer(remember(isSelected, pagerState, page) { PlacementAlphaLambda(isSelected, pagerState, page) }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // This has no remember keys, so the value survives a change of response. It starts as
            // "" and is shared by the sync effect and the item content.
            val selectedText = remember { mutableStateOf("") }
            // The sequence is lazy, so the mapping stops at the first non-empty result. Null
            // results are dropped. For mapped values null, "", "a", "b" the result is "a". An
            // empty list, or all null or empty values, gives "".
            val firstText = remember(response) { response.gridContentList.asSequence().mapNotNull(ScreenCallbackFunction(19) as (GridContentResponse) -> String?).firstOrNull { it.isNotEmpty() }.orEmpty() }
            // The effect restarts only when the State object, page or firstText changes. response
            // is not a key, so a running effect keeps the response it started with.
            LaunchedEffect(pageIndexState, page, firstText) {
                // The effect's own CoroutineScope is passed in. Work started there is cancelled
                // when a key changes or the column leaves composition.
                ActiveVideoUrlSync(pageIndexState, page, firstText, response, selectedText)(this)
            }
            // This is not remembered and is recomputed on every recomposition.
            val hasLocalPage = response.localPageId != null
            // Each array is x, y, width, height. A missing position defaults to 0 and a missing
            // size to 1. For example, gridPosition [2] and an empty gridSize give [2, 0, 1, 1].
            val rects = remember(response.gridContentList) { response.gridContentList.map { gc -> intArrayOf(gc.gridPosition.getOrElse(0) { 0 }, gc.gridPosition.getOrElse(1) { 0 }, gc.gridSize.getOrElse(0) { 1 }, gc.gridSize.getOrElse(1) { 1 }) } }
            // for each cell, the corners that lie on or inside another cell
            val cornerSets = remember(rects) {
                // Every corner is tested against every other rectangle, so the cost grows with the
                // square of the cell count. The result index matches gridContentList.
                rects.indices.map { i ->
                    val r = rects[i]
                    // The ranges are closed, so a corner on another cell's edge counts. Example:
                    // with A [0,0,1,1] and B [1,0,1,1], A gets TopEnd and BottomEnd and B gets
                    // TopStart and BottomStart. Two identical rectangles mark all four corners of
                    // each. LinkedHashSet keeps the listing order.
                    listOf(FcBentoCorner.TopStart to kotlin.Pair(r[0], r[1]), FcBentoCorner.TopEnd to kotlin.Pair(r[0] + r[2], r[1]), FcBentoCorner.BottomStart to kotlin.Pair(r[0], r[1] + r[3]), FcBentoCorner.BottomEnd to kotlin.Pair(r[0] + r[2], r[1] + r[3])).filter { (_, p) -> rects.indices.any { j -> val o = rects[j]; j != i && p.first in o[0]..(o[0] + o[2]) && p.second in o[1]..(o[1] + o[3]) } }.mapTo(LinkedHashSet()) { it.first }
                }
            }
            // The Column scope is passed along so the body can lay out its items as column
            // children.
            // The page body is a class, so it is called directly (the Compose compiler has no
            // interface call for a class implementing a composable function type).
            SquarePageSlots { DynamicLayoutPageItemContent(response, bounds, grid, cornerSets, hasLocalPage, pagerState, page, density, this@Column, showBadge, showTitle, scope, view, focus, onSquareClick, activity, model, onFourStrings, onString, pageIndexState, selectedText, onSquareAction, isStatic, onIndex1, onIndex2, onUserInterest, onSquareOther)() }
        }
    }
}
