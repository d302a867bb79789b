/*
 * Places each square of one paged grid response on its page and renders it as a card.
 * DynamicLayoutPageItemContent is a composable function object whose invoke walks the response's
 * grid items in order. For each item it turns the grid cell position and span into bounds on the
 * page, or skips the item if they do not fit the grid. When travel is on, it blends from an
 * earlier rectangle toward those bounds and reports the current rectangle through
 * reportTravelingBounds after each composition. It then shows SquareFeedPageCard inside an
 * AnimatedVisibility that scales the square out once its delete flag reaches 2.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.ui.component.common.FcBentoCorner
import com.dalbenex.eltatec.ui.component.common.bentoShape
import com.dalbenex.eltatec.ui.component.common.rememberProgressiveBackdrop
import com.dalbenex.eltatec.ui.component.common.rememberTravelingRelayout
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcMotion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import com.eltatec.ui.component.main.screen.SquareInteractionFocus
import com.eltatec.ui.component.main.screen.SquarePackingGrid
import com.eltatec.ui.component.main.screen.SquarePageBounds
import com.eltatec.ui.component.main.screen.squareGridSeam
import com.dalbenex.eltatec.ui.component.common.TravelingCards

/** Records where the square [contentCode] stands on its page now. */
internal fun reportTravelingBounds(contentCode: String, bounds: Rect) {
    // Entries are keyed by content code, so a later report for the same code replaces the earlier
    // rectangle.
    TravelingCards.pageBounds[contentCode] = bounds
}

/**
 * Carries everything one page needs so the pager can call it as a plain composable lambda; most
 * parameters are passed straight through to each SquareFeedPageCard.
 */
internal class DynamicLayoutPageItemContent(
    private val response: PagingSquareResponse,
    private val pageArea: SquarePageBounds,
    private val grid: SquarePackingGrid,
    private val bentoCorners: List<Set<FcBentoCorner>>,
    private val travelEnabled: Boolean,
    private val pagerState: PagerState,
    private val pageIndex: Int,
    private val density: Density,
    private val columnScope: ColumnScope,
    private val appear: Boolean,
    private val enterAnimated: Boolean,
    private val scope: CoroutineScope,
    private val view: View,
    private val focus: SquareInteractionFocus,
    private val onSquareClick: ((Square) -> Unit)?,
    private val activity: ComponentActivity,
    private val mainViewModel: MainViewModel,
    private val onUserAction: (unionId: String, contentCode: String, oUrl: String, tUrl: String) -> Unit,
    private val onContentCodeSelected: (String) -> Unit,
    private val selectedIndex: State<Int>,
    private val selectedText: MutableState<String>,
    private val onSquareLongClick: (Square) -> Unit,
    private val canInteract: Boolean,
    private val onPageChanged: (Int) -> Unit,
    private val onSlotTap: (Int) -> Unit,
    private val onInterestSelected: (UserInterest) -> Unit,
    private val onSquareOpen: (Square) -> Unit,
) : @Composable () -> Unit {
    /**
     * The suppression covers the cast of the nullable measured-height state to MutableState<Float>
     * below; generics are erased at runtime, so that cast never checks the value it holds.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke() {

        // The same index selects the square's corner set from bentoCorners and orders the
        // staggered appearance, so bentoCorners needs at least one entry per grid item or the
        // lookup throws.
        response.gridContentList.forEachIndexed gridContent@{ index, gridContent ->
            val gridPos = gridContent.gridPosition
            val gridSize = gridContent.gridSize
            // A null result makes the elvis return skip this item entirely, so badly shaped or
            // out-of-grid items are dropped rather than clamped.
            val drawBounds = run {
                if (gridPos.size != 2 || gridSize.size != 2) return@run null
                if (gridPos.any { it < 0 }) return@run null
                if (gridSize.any { it <= 0 }) return@run null
                // The span must fit and end inside the grid: with 4 columns and a width of 2, a
                // column of 3 fails because 3 > 4 - 2, since it would cover columns 3 and 4.
                if (gridSize[0] > grid.columns ||
                    gridSize[1] > grid.rows ||
                    gridPos[0] > grid.columns - gridSize[0] ||
                    gridPos[1] > grid.rows - gridSize[1]
                ) return@run null

                // Inner seams are removed before dividing: a width of 400 with seam 8 over 4
                // columns gives (400 - 24) / 4 = 94 per column.
                val columnWidth = (pageArea.width - squareGridSeam * (grid.columns - 1)) / grid.columns
                // The server's row pitch is used only when it fits the page height (half a pixel of slack).
                val backendRowPitchPx = response.rowPitch
                    ?.takeIf {
                        // The pitch includes one seam, so rows * pitch - seam is the grid's full
                        // height: 3 rows at pitch 100 with seam 8 need 292 to fit within the page
                        // height plus 0.5.
                        it.toFloat() > squareGridSeam &&
                            grid.rows * it.toFloat() - squareGridSeam <= pageArea.height + 0.5f
                    }
                    ?.toFloat()
                // An accepted pitch gives the row height as pitch minus seam; otherwise rows share
                // the page height evenly after inner seams, just as columns do.
                val rowHeight = backendRowPitchPx?.minus(squareGridSeam)
                    ?: ((pageArea.height - squareGridSeam * (grid.rows - 1)) / grid.rows)
                // A page too small for its seams yields zero or negative cells, and the square is
                // skipped.
                if (columnWidth <= 0f || rowHeight <= 0f) return@run null

                // A span covers its cells plus the seams between them: with column width 94 and
                // seam 8, position 1 and span 2 give left = pageArea.left + 102 and width 2 * 94 +
                // 8 = 196.
                SquarePageBounds(
                    left = pageArea.left + gridPos[0] * (columnWidth + squareGridSeam),
                    top = pageArea.top + gridPos[1] * (rowHeight + squareGridSeam),
                    width = gridSize[0] * columnWidth + squareGridSeam * (gridSize[0] - 1),
                    height = gridSize[1] * rowHeight + squareGridSeam * (gridSize[1] - 1),
                )
            } ?: return@gridContent

            val cornersKey = bentoCorners[index]
            // The shape is rebuilt only when the corner set changes.
            val displayShape = remember(cornersKey) { bentoShape(cornersKey) }
            val squareId = gridContent.squareContent.id
            // Keying by square id ties all state remembered below to the square itself, so a
            // square that moves to another index keeps its state.
            key(squareId) {
                val contentCode = gridContent.squareContent.contentCode
                val travel = if (travelEnabled && contentCode.isNotBlank()) {
                    // The second argument is true only while this page is the pager's current
                    // page.
                    rememberTravelingRelayout(
                        contentCode,
                        pagerState.currentPage == pageIndex,
                    )
                } else {
                    null
                }
                val destinationRect = Rect(
                    drawBounds.left,
                    drawBounds.top,
                    drawBounds.left + drawBounds.width,
                    drawBounds.top + drawBounds.height,
                )
                val currentRect = travel?.let { active ->
                    val progress = active.progress.value
                    // At progress 1 or more the square snaps to its destination; before that it is
                    // blended linearly, so progress 0.25 from a left of 0 toward a left of 100
                    // gives 25.
                    if (progress >= 1f) {
                        destinationRect
                    } else {
                        lerp(active.from, destinationRect, progress)
                    }
                } ?: destinationRect
                // These bounds, not the destination, drive the offset and the card size, so a
                // traveling square is drawn at its interpolated place.
                val relayoutBounds = SquarePageBounds(
                    left = currentRect.left,
                    top = currentRect.top,
                    width = currentRect.width,
                    height = currentRect.height,
                )

                if (travelEnabled && contentCode.isNotBlank()) {
                    // The lambda is rebuilt only when the code or rectangle changes. SideEffect
                    // runs it after every successful composition, so the shared map follows each
                    // interpolated frame.
                    val trackSlot = remember(contentCode, currentRect) {
                        { reportTravelingBounds(contentCode, currentRect) }
                    }
                    SideEffect(trackSlot)
                }
                val isPressed = remember { mutableStateOf(false) }
                val graphicsLayer = rememberGraphicsLayer()
                val backdropState = rememberProgressiveBackdrop()

                // Per-square interaction state, reset when the square's id changes.
                val appearAlpha = remember(squareId) { Animatable(1f) }
                val appearJob = remember(squareId) { mutableStateOf<Job?>(null) }
                val isTouchDown = remember(squareId) { mutableStateOf(false) }
                val didLongPressForLike = remember(squareId) { mutableStateOf(false) }
                val didTriggerLongPress = remember(squareId) { mutableStateOf(false) }
                val pressPositionRef = remember(squareId) { mutableStateOf(Offset.Unspecified) }
                val finalBodyOffset = remember(squareId) { mutableStateOf(Offset.Unspecified) }
                // The server's delFlag is read only on the first composition for this id. After
                // that, only the card changes it through delFlagState.
                val delFlagState = remember { mutableIntStateOf(gridContent.squareContent.delFlag) }

                // Natural (unclipped) content height, reported by the content once measured.
                val gridHeight = Dp(relayoutBounds.height)
                val gridWidthDp = Dp(relayoutBounds.width)
                // Re-measure whenever any of the inputs to the measurement
                // change: layout, text, nickname, width, font scale,
                // density, locale.
                val dynamicLayout = gridContent.squareContent.dynamicLayout
                val textContent = gridContent.squareContent.textContent
                val nickname = gridContent.squareContent.sysUserDto.nickname
                val fontScale = LocalDensity.current.fontScale
                val pxPerDp = LocalDensity.current.density
                val localeTag = LocalConfiguration.current.locales.toLanguageTags()
                // Any key change swaps in a fresh null state, so the overflow check falls back
                // until the card writes a new measurement.
                val measuredHeight = remember(
                    dynamicLayout,
                    textContent,
                    nickname,
                    gridWidthDp,
                    fontScale,
                    pxPerDp,
                    localeTag
                ) {
                    mutableStateOf<Float?>(null)
                }

                // Overflow decision: measured height when known; otherwise the
                // server's height while traveling, or the page count.
                val hasNextPage = if (!travelEnabled && measuredHeight.value == null) {
                    // When travel is off and nothing is measured yet, the server's page count
                    // decides. Otherwise the measured height, or the server height, must exceed
                    // the cell height by more than one pixel expressed in dp. At density 2.75 that
                    // is about 0.36, so 120.5 against 120 counts as overflow.
                    gridContent.pageLength > 1
                } else {
                    (measuredHeight.value ?: gridContent.height) - gridHeight.value > 1f / density.density
                }

                // A flag of 2 turns visibility off, and the square scales out with a small spring
                // instead of leaving at once.
                val isDeleted = delFlagState.intValue == 2
                // The offset puts the square at its current rectangle inside the column.
                // staggeredAppearance gets the item index, so its effect can differ per square.
                columnScope.AnimatedVisibility(
                    visible = !isDeleted,
                    modifier = Modifier
                        .offset(x = Dp(relayoutBounds.left), y = Dp(relayoutBounds.top))
                        .staggeredAppearance(appear, index),
                    enter = scaleIn(FcMotion.springSpecWithDefaults(FcMotion.Movement.Small)),
                    exit = scaleOut(FcMotion.springSpecWithDefaults(FcMotion.Movement.Small)),
                ) {
                    // The square's remembered states, reset when the id changes, go to the card in
                    // its parameters' order; the card only writes the measured height.
                    SquareFeedPageCard(
                        gridWidthDp, gridHeight, displayShape, appearAlpha, enterAnimated, gridContent,
                        graphicsLayer, didTriggerLongPress, scope, isPressed, isTouchDown, didLongPressForLike,
                        pressPositionRef, finalBodyOffset, appearJob, density, view, focus, backdropState,
                        hasNextPage, onSquareClick, activity, mainViewModel, onUserAction, onContentCodeSelected,
                        pageIndex, measuredHeight as MutableState<Float>, selectedIndex, selectedText,
                        travelEnabled, onSquareLongClick, canInteract, onPageChanged, onSlotTap, delFlagState,
                        onInterestSelected, onSquareOpen,
                    )
                }
            }
        }
    }
}
