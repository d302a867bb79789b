/*
 * Builds the activity panel's bottom sheet from a long list of constructor values, and draws only
 * the sheet, because the scaffold's main content is empty. Each composition works out the peek
 * height, swipe permission, elevation and shape from those values and from flags on
 * `activity.mainViewModel`. It then wraps most of the inputs into a `BottomSheetScaffoldContent`,
 * and the scaffold calls that object inside the sheet's column scope. The only State read here is
 * `peekHeight`, and only outside column mode.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.theme.FcElevations
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.createTopSquircleShape
import kotlinx.coroutines.CoroutineScope

// Builds the BottomSheetScaffold for the activity panel sheet: peek height, shape,
// elevation and whether swiping is enabled.
internal class BottomSheetScaffoldHost(
    private val isColumn: Boolean,
    private val peekHeightWhenColumn: Dp,
    private val hidden: Boolean,
    private val pageIndex: Int,
    private val activity: MainActivity,
    private val sheetFraction: Float,
    private val sheetMaxOffset: Float,
    private val sheetHeight: Float,
    private val cornerRadius: Float,
    private val scaffoldState: BottomSheetScaffoldState,
    private val sheetContainerColor: Color,
    private val peekHeight: State<Dp>,
    private val viewConfiguration: ViewConfiguration,
    private val sheetState: SheetState,
    private val modalSheetState: ModalBottomSheetState,
    private val focusManager: FocusManager,
    private val mainActivity: MainActivity,
    private val context: Context,
    private val sheetOffset: Dp,
    private val scope: CoroutineScope,
    private val layout: DynamicLayout,
    private val channels: List<Channel>,
    private val saveableHolder: SaveableStateHolder,
    private val user: User,
    private val listState: LazyListState,
    private val showFlag: MutableState<Boolean>,
) {
    /**
     * Recomputes every sheet parameter on each composition, so changes to the view-model flags
     * take effect only when this recomposes.
     */
    @Composable
    operator fun invoke() {
        // Column mode uses the fixed height and never reads the State, so peek-height changes
        // trigger no recomposition through this line in that mode.
        val peekHeight = if (isColumn) peekHeightWhenColumn else this.peekHeight.value
        // Unspecified removes the scaffold's default width cap, so the sheet can span the full
        // available width.
        val sheetMaxWidth = Dp.Unspecified
        // Swiping is off in column mode and when hidden, always on for page 1, and off while
        // composing a planet post without a publication completion or while the experience
        // shop pager is scrolling.
        val sheetSwipeEnabled = when {
            // Branches are tried top to bottom, so `isColumn` or `hidden` beats every other rule.
            // For example, pageIndex 1 with hidden true still gives false.
            isColumn || hidden -> false
            // Page 1 returns before the view-model checks, so an active planet-post composer or
            // shop pager scroll does not lock swiping there.
            pageIndex == 1 -> true
            // Once `composerPublicationCompletion` is non-null, this case no longer matches and
            // the pager-scrolling check decides instead.
            activity.mainViewModel.activityPanelPage == ActivityPanelPage.ComposePlanetPost &&
                activity.mainViewModel.composerPublicationCompletion == null -> false
            activity.mainViewModel.experienceShopPagerScrolling -> false
            else -> true
        }
        // Shadow elevation: flat in column mode, the theme's bottom sheet elevation otherwise.
        val sheetShadowElevation = if (isColumn) 0.dp else FcElevations.bottomSheet
        // Until the sheet is (almost) fully expanded, the top corners are drawn by a custom
        // shape that follows the expansion fraction.
        val sheetShape: Shape = if (isColumn) {
            RectangleShape
        } else {
            // The 0.999 threshold treats values a hair below 1 as fully expanded, so the fixed
            // card shape takes over slightly before the fraction reaches 1 exactly.
            if (sheetFraction < 0.999f) {
                // The visible top shrinks linearly as the sheet opens. For example, maxOffset 1000
                // at fraction 0.25 gives 750, and at fraction 1 it gives 0.
                val squircleVisibleTop = sheetMaxOffset * (1 - sheetFraction)
                val diameter = sheetHeight
                val radius = diameter / 2f
                // Curvature moves linearly from half the sheet height at fraction 0 to
                // `cornerRadius` at fraction 1. For example, sheetHeight 200 gives radius 100, and
                // with cornerRadius 24 at fraction 0.5 that is 100 + (24 − 100) × 0.5 = 62.
                val curvature = radius + (cornerRadius - radius) * sheetFraction
                // Keyed on all four inputs, so a new shape builder is created whenever any of them
                // changes, which happens on every change in sheetFraction while the sheet moves.
                val topShapeBuilder = remember(squircleVisibleTop, sheetHeight, sheetFraction, curvature) {
                    ShapeInsetFractionShape(squircleVisibleTop, sheetHeight, sheetFraction, curvature)
                }
                // The remembered object is passed as GenericShape's path builder, so its type must
                // match that builder's signature.
                GenericShape(topShapeBuilder)
            } else {
                // Fully expanded: fixed card-radius squircle corners, independent of the fraction.
                createTopSquircleShape(FcRadii.card, FcRadii.card)
            }
        }
        // Transparent behind the sheet, so whatever is composed under this scaffold stays visible
        // around it.
        val containerColor = Color.Transparent
        val sheetContent = BottomSheetScaffoldContent(
            viewConfiguration,
            peekHeightWhenColumn,
            isColumn,
            sheetState,
            modalSheetState,
            focusManager,
            activity,
            mainActivity,
            context,
            sheetContainerColor,
            sheetOffset,
            scope,
            sheetFraction,
            pageIndex,
            layout,
            channels,
            saveableHolder,
            hidden,
            user,
            listState,
            showFlag
        )
        // `sheetDragHandle` is null, so no default handle is drawn, and the empty `content` means
        // the scaffold contributes nothing beyond the sheet.
        BottomSheetScaffold(
            sheetContent = { sheetContent.invoke(this) },
            scaffoldState = scaffoldState,
            sheetPeekHeight = peekHeight,
            sheetMaxWidth = sheetMaxWidth,
            sheetShape = sheetShape,
            sheetContainerColor = sheetContainerColor,
            sheetShadowElevation = sheetShadowElevation,
            sheetDragHandle = null,
            sheetSwipeEnabled = sheetSwipeEnabled,
            containerColor = containerColor,
            content = { }
        )
    }
}
