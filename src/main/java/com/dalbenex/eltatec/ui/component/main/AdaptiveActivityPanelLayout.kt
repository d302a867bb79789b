package com.dalbenex.eltatec.ui.component.main

import android.content.Context
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import kotlinx.coroutines.flow.first
import kotlin.math.abs

/**
 * Width of the main content beside the activity panel. On stacked screens it is the full window
 * width; outside [AdaptiveActivityPanelLayout] it is unspecified.
 */
val LocalMainContentWidth = staticCompositionLocalOf { Dp.Unspecified }

/**
 * Margin between the activity column and the window edges on wide screens.
 */
val ActivityColumnInset = FcSpacing.pageMargin

/**
 * Whether the activity panel docks as a **right column** (wide screens) rather than
 * sliding over the content.
 */
val LocalActivityPanelIsColumn = staticCompositionLocalOf { false }

/**
 * On wide screens with the column shown, the midpoint between the pages' width beside the
 * one-third column and beside the expanded column. Null otherwise.
 */
val LocalColumnPageSplitWidth = staticCompositionLocalOf<Dp?> { null }

/**
 * Width of the window strip beyond the main content's end edge. Zero on stacked screens.
 */
val LocalActivityColumnTrailingInset = staticCompositionLocalOf { 0.dp }

/**
 * Wide screens: the column's width plus its margin. Zero on stacked screens.
 */
val LocalActivityColumnReach = staticCompositionLocalOf { 0.dp }

/**
 * Wide screens: the column state the pages are currently laid out for. Null on stacked screens.
 */
val LocalPagesColumnState = staticCompositionLocalOf<ActivityPanelColumnState?> { null }

/**
 * On wide screens, the activity panel docks as a **right column** with three states — hidden,
 * a third of the width, or expanded — that can be dragged and snapped with its handle. On narrow
 * screens the panel is laid out over the whole window.
 *
 * @param useWidePanel  true when the right-column layout is used.
 * @param columnState   the column's current state.
 */
@Composable
@JvmName("AdaptiveActivityPanelLayout_8V94_ZQ")
fun AdaptiveActivityPanelLayout(
  useWidePanel: Boolean,
  color: Color,
  columnState: ActivityPanelColumnState,
  onColumnStateChange: (ActivityPanelColumnState) -> Unit,
  mainContent: @Composable () -> Unit,
  panelContent: @Composable () -> Unit,
) {
  // Live handle drag offset in dp, subtracted from the column's resting width.
  val dragOffsetDp = remember { mutableFloatStateOf(0f) }
  // While this is true, the slot follows the finger with a stiff spring and the column's content
  // is blocked from input.
  val isDragging = remember { mutableStateOf(false) }
  // Lags behind columnState while the column widens, so the pages keep their wider layout instead
  // of reflowing under a slot that has not opened yet.
  val pagesColumnState = remember { mutableStateOf(columnState) }
  val density = LocalDensity.current
  // Screen-space drag deltas point away from the column's end edge in right-to-left layouts.
  val dragSign = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f
  val context = LocalContext.current
  val focusManager = LocalFocusManager.current
  val handleDescription = stringResource(R.string.activity_panel_handle_content_description)
  val handleExpand = stringResource(R.string.activity_panel_handle_expand)
  val handleCollapse = stringResource(R.string.activity_panel_handle_collapse)
  val handleState =
    stringResource(
      when (columnState) {
        ActivityPanelColumnState.Hidden -> R.string.activity_panel_handle_state_hidden
        ActivityPanelColumnState.Third -> R.string.activity_panel_handle_state_third
        ActivityPanelColumnState.Expanded -> R.string.activity_panel_handle_state_expanded
      }
    )

  BoxWithConstraints(Modifier.fillMaxSize()) {
    val widthDp = maxWidth

    val columnWidth = columnWidthFor(columnState, widthDp)
    // A drag toward the end edge gives a positive offset and narrows the column. The result stays between
    // the hidden and expanded widths.
    val targetSlotWidth =
      (columnWidth - dragOffsetDp.floatValue.dp)
        .coerceIn(columnWidthFor(ActivityPanelColumnState.Hidden, widthDp), columnWidthFor(ActivityPanelColumnState.Expanded, widthDp))

    // Follow the finger with a stiff spring while dragging; otherwise animate with the medium motion spring.
    val panelSlotWidth by animateDpAsState(
      targetValue = targetSlotWidth,
      animationSpec = if (isDragging.value) spring(
        stiffness = Spring.StiffnessHigh
      ) else FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium),
      label = "activityColumnSlot",
    )

    // When the column widens, the pages keep their layout until the slot has reached the new
    // column width; otherwise they take the new state at once.
    LaunchedEffect(columnState, useWidePanel, widthDp) {
      val target = columnWidthFor(columnState, widthDp)
      // Only a widening in wide mode waits; narrowing, stacked mode and restarts with a smaller
      // target apply the new state at once.
      if (useWidePanel &&
        target > columnWidthFor(pagesColumnState.value, widthDp)
      ) {
        // Wait for the slot to come within half a dp of the target.
        snapshotFlow { panelSlotWidth }.first { abs((it - target).value) <= 0.5f }
      }
      // If a new key restarts the effect while it waits, this assignment is skipped and the next
      // run decides again.
      pagesColumnState.value = columnState
    }
    // Stacked mode has no slot animation to wait for.
    val pagesState = if (useWidePanel) pagesColumnState.value else columnState

    val currentPagesColumnWidthDp = columnWidthFor(pagesState, widthDp)
    // The one-third width is both the minimum width the column content is laid out at and one end
    // of the page split.
    val lastPageBoundaryWidthDp = columnWidthFor(ActivityPanelColumnState.Third, widthDp)
    val mainPanelWidth =
      if (useWidePanel) {
        (widthDp - currentPagesColumnWidthDp - ActivityColumnInset).coerceAtLeast(0.dp)
      } else {
        widthDp
      }
    // The first value is the top margin and the second is the bottom margin.
    val railMargins = activityColumnVerticalMargins()
    // The detached column draws its own squircle shape and shadow.
    val columnShape = createSquircleShape(FcSpacing.loose)
    val columnShadow = FcShadows.layer3
    // Midpoint between the pages' width beside the one-third column and beside the expanded column.
    val pagesEndPadding =
      if (useWidePanel && pagesState != ActivityPanelColumnState.Hidden) {
        // With a 1000 dp window and a 24 dp inset, third-free is 658.67 dp and max-free is 317.33
        // dp, so the split is 488 dp, which is (width − inset) / 2.
        val thirdFreeWidth = widthDp - lastPageBoundaryWidthDp - ActivityColumnInset
        val maxFreeWidth = widthDp - columnWidthFor(ActivityPanelColumnState.Expanded, widthDp) - ActivityColumnInset
        (maxFreeWidth + thirdFreeWidth) / 2f
      } else {
        null
      }
    // While the column is hidden or being dragged, its content takes no input and exposes no semantics.
    val blocksMainInput = useWidePanel &&
      (columnState == ActivityPanelColumnState.Hidden || isDragging.value)

    Layout(
      content = {
        Box(contentAlignment = Alignment.TopStart) {
          CompositionLocalProvider(
            LocalMainContentWidth provides mainPanelWidth,
            LocalActivityPanelIsColumn provides useWidePanel,
            LocalColumnPageSplitWidth provides pagesEndPadding,
            LocalActivityColumnTrailingInset provides (widthDp - mainPanelWidth),
            LocalActivityColumnReach provides if (useWidePanel) columnWidth + ActivityColumnInset else
              0.dp,
            LocalPagesColumnState provides if (useWidePanel) pagesState else null,
          ) { mainContent() }
        }
        val panelInteractionModifier =
          if (blocksMainInput) Modifier.pointerInput(Unit) {
            // Swallow every pointer event in the Initial pass so the panel content receives none.
            awaitPointerEventScope {
              while (true) {
                // The Initial pass runs parent to child, so every change is consumed here before
                // the panel content's own handlers see it.
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
              }
            }
          }.clearAndSetSemantics {} else Modifier
        Box(
          modifier =
            (if (useWidePanel) {
              Modifier
                .windowInsetsPadding(
                  WindowInsets.navigationBars.only(WindowInsetsSides.End)
                )
                .shadowBehind(columnShadow, columnShape)
                .clip(columnShape)
                .drawWithContent {
                  // The fill is drawn first, so it stays under the content and is clipped to the
                  // squircle by the clip above.
                  drawRect(color)
                  drawContent()
                }
                .layout { measurable, constraints ->
                  // Lay the content out at least one third wide, so a narrower slot crops it
                  // instead of squeezing it.
                  val contentWidthPx = maxOf(constraints.maxWidth, lastPageBoundaryWidthDp.roundToPx())
                  // The width is fixed at the larger of the slot and one third, while the incoming
                  // height constraints are kept.
                  val placeable = measurable.measure(constraints.copy(minWidth = contentWidthPx, maxWidth = contentWidthPx))
                  // The reported size is the slot width, so the wider content overflows and the
                  // clip earlier in the chain crops it.
                  layout(constraints.maxWidth, placeable.height) {
                    placeable.placeRelative(0, 0)
                  }
                }
                // The bottom margin already clears the tappable inset.
                .consumeWindowInsets(PaddingValues(bottom = railMargins.second))
            } else {
              // Stacked: pad only for the horizontal navigation-bar insets.
              Modifier.windowInsetsPadding(
                WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal)
              )
            })
              .then(panelInteractionModifier),
          contentAlignment = Alignment.TopStart,
        ) { panelContent() }

        if (useWidePanel) {
          // Deltas arrive in pixels and are stored in dp, so the offset keeps its meaning if the
          // density changes.
          val dragState =
            rememberDraggableState { delta ->
              dragOffsetDp.floatValue += with(density) { delta.toDp().value } * dragSign
            }
          val handleInteractionSource = remember { MutableInteractionSource() }
          Box(
            modifier =
              Modifier.draggable(
                  state = dragState,
                  orientation = Orientation.Horizontal,
                  onDragStarted = { isDragging.value = true },
                  onDragStopped = { velocity ->
                    // Momentum: project where the finger was headed, then snap to the
                    // nearest of the three widths.
                    val projectedWidth =
                      columnWidth -
                        dragOffsetDp.floatValue.dp -
                        with(density) { velocity.toDp() } * (dragSign * 0.15f)
                    ActivityPanelColumnState.entries
                      .minBy { state ->
                        abs((columnWidthFor(state, widthDp) - projectedWidth).value)
                      }
                      .let {
                        // A snap back to the current state does nothing here. The offset is reset
                        // below, so the slot springs back to its resting width.
                        onColumnStateChanged(columnState, focusManager, onColumnStateChange, context, it)
                      }
                    dragOffsetDp.floatValue = 0f
                    isDragging.value = false
                  },
                )
                .clickable(
                  interactionSource = handleInteractionSource,
                  // No ripple; only the hidden column opens on tap.
                  indication = null,
                  enabled = columnState == ActivityPanelColumnState.Hidden,
                ) { onColumnStateChanged(columnState, focusManager, onColumnStateChange, context, ActivityPanelColumnState.Third) }
                .semantics(mergeDescendants = false) {
                  contentDescription = handleDescription
                  stateDescription = handleState
                  // Returning true reports the action as handled. This action always asks for the
                  // expanded state, and it does nothing when already expanded.
                  onClick(handleExpand) {
                    onColumnStateChanged(columnState, focusManager, onColumnStateChange, context, ActivityPanelColumnState.Expanded)
                    true
                  }
                  // Dismiss closes the column.
                  dismiss(handleCollapse) {
                    onColumnStateChanged(columnState, focusManager, onColumnStateChange, context, ActivityPanelColumnState.Hidden)
                    true
                  }
                },
            contentAlignment = Alignment.Center,
          ) {
            Box(
              Modifier.size(width = 4.dp, height = FcSpacing.loose * 1.5f)
                .background(FcColors.onSurface.copy(alpha = 0.3f), CircleShape)
            )
          }
        }
      },
      modifier = Modifier.fillMaxSize(),
    ) { measurables, constraints ->
      val maxLayoutWidthPx = constraints.maxWidth
      val fullHeightPx = constraints.maxHeight

      // Clamped to the layout width, since mainPanelWidth is computed in dp and rounding could
      // exceed it.
      val mainPaneWidthPx = mainPanelWidth.roundToPx().coerceIn(0, maxLayoutWidthPx)
      // Child order is fixed: 0 is the main content, 1 is the panel and 2 is the handle. The
      // handle exists only in wide mode.
      val mainPlaceable = measurables[0].measure(Constraints.fixed(mainPaneWidthPx, fullHeightPx))

      // Only two children exist in stacked mode, so measurables[2] is never touched here.
      if (!useWidePanel) {
        // Stacked mode reserves no column: the panel (measurables[1]) is measured over the
        // full window.
        val panelPlaceable = measurables[1].measure(Constraints.fixed(maxLayoutWidthPx, fullHeightPx))
        layout(maxLayoutWidthPx, fullHeightPx) {
          mainPlaceable.placeRelative(0, 0)
          panelPlaceable.placeRelative(0, 0)
        }
      } else {
        // Reading the animated slot width inside the measure block means each animation frame
        // triggers a relayout, while the pages stay sized from the settled pagesState.
        val columnCurrentWidthPx = panelSlotWidth.roundToPx()
        // The panel is one inset narrower than the slot and starts at the slot's start edge. With
        // a 317 px slot and a 24 px inset it spans 293 px and leaves a 24 px gap at the window
        // edge.
        val logoContainerWidthPx = ActivityColumnInset.roundToPx()
        val topMarginPx = railMargins.first.roundToPx()
        val bottomMarginPx = railMargins.second.roundToPx()
        // Clamped so a window shorter than both margins yields a zero height instead of a negative
        // one.
        val availableHeightPx =
          (fullHeightPx - topMarginPx - bottomMarginPx).coerceAtLeast(0)

        val panelPlaceable =
          measurables[1].measure(
            Constraints.fixed(
              (columnCurrentWidthPx - logoContainerWidthPx).coerceAtLeast(0),
              availableHeightPx,
            )
          )

        // The drag handle spans the column's height.
        val sliverWidthPx = FcSpacing.loose.roundToPx()
        val sliverPlaceable =
          measurables[2].measure(
            Constraints.fixed(sliverWidthPx, availableHeightPx)
          )

        // The column hangs from the window's end edge, below the top margin.
        layout(maxLayoutWidthPx, fullHeightPx) {
          // The panel and the handle share the same top margin, and the handle sits just outside
          // the column's start edge.
          val columnStartPx = maxLayoutWidthPx - columnCurrentWidthPx
          mainPlaceable.placeRelative(0, 0)
          panelPlaceable.placeRelative(columnStartPx, topMarginPx)
          sliverPlaceable.placeRelative(columnStartPx - sliverPlaceable.width, topMarginPx)
        }
      }
    }
  }
}

/**
 * Applies a new column state: clears focus when hiding, reports the change and plays the
 * matching sound. Does nothing if the state is unchanged.
 */
internal fun onColumnStateChanged(
  columnState: ActivityPanelColumnState,
  focusManager: FocusManager,
  onColumnStateChange: (ActivityPanelColumnState) -> Unit,
  context: Context,
  newState: ActivityPanelColumnState,
) {
  if(newState == columnState) return
  if(newState == ActivityPanelColumnState.Hidden) {
    // Focus is cleared by force, so a focused field inside the column does not keep focus or the
    // keyboard once the column is hidden.
    focusManager.clearFocus(true)
  }

  onColumnStateChange(newState)
  val cue = if(newState == ActivityPanelColumnState.Hidden) InterfaceSoundCue.Close else InterfaceSoundCue.Open
  SemanticInterfaceSounds.play(context, cue)
}

/**
 * Top/bottom inset of the right column: the status bar at the top and the tappable-element
 * inset at the bottom, each plus [ActivityColumnInset].
 */
@Composable
fun activityColumnVerticalMargins(): Pair<Dp, Dp> {
  val density = LocalDensity.current
  val top =
    with(density) { WindowInsets.statusBars.getTop(this).toDp() } + ActivityColumnInset
  val bottom =
    with(density) { WindowInsets.tappableElement.getBottom(this).toDp() } + ActivityColumnInset
  return top to bottom
}

/**
 * The column's width at each detent: a third of the width left after two page margins, twice
 * that plus a margin when expanded, or the handle's foothold plus a margin when hidden.
 */
internal fun columnWidthFor(state: ActivityPanelColumnState, widthDp: Dp): Dp {
  // For a 1000 dp window with a 24 dp inset, third is (1000 − 48) / 3 = 317.33 dp and expanded is
  // 658.67 dp. Windows narrower than two insets give zero.
  val thirdWidth = ((widthDp - ActivityColumnInset * 2f) / 3f).coerceAtLeast(0.dp)
  return when(state) {
    // The hidden width does not depend on the window width. It leaves the handle's foothold plus a
    // margin visible.
    ActivityPanelColumnState.Hidden -> FcSpacing.loose*1.5f + ActivityColumnInset
    ActivityPanelColumnState.Third -> thirdWidth
    ActivityPanelColumnState.Expanded -> thirdWidth * 2f + ActivityColumnInset
  }
}

/**
 * Widens the element past the main pane's end edge by [LocalActivityColumnTrailingInset], so it
 * extends under the activity column on wide screens. No-op when the inset is zero.
 */
@Composable
fun Modifier.extendsUnderActivityColumn(): Modifier {
  val inset = LocalActivityColumnTrailingInset.current
  // Stacked screens provide a zero inset, so the modifier is returned unchanged there.
  return if (inset <= 0.dp) this else layout { measurable, constraints ->
    val widthPx = (constraints.maxWidth + inset.roundToPx()).coerceAtLeast(0)
    val placeable = measurable.measure(constraints.copy(minWidth = widthPx, maxWidth = widthPx))
    layout(widthPx, placeable.height) { placeable.placeRelative(0, 0) }
  }
}

/**
 * The width the pages get beside a column in [state] on wide screens, or null on stacked
 * screens or while the main content width is unspecified.
 */
@Composable
fun pagesWidthBesideColumn(state: ActivityPanelColumnState): Dp? {
  if(!LocalActivityPanelIsColumn.current) return null
  val pagesWidth = LocalMainContentWidth.current.let { if(it == Dp.Unspecified) null else it } ?: return null
  // Trailing inset plus pages width gives back the full window width that columnWidthFor expects.
  val screenWidth = LocalActivityColumnTrailingInset.current + pagesWidth
  return (screenWidth - columnWidthFor(state, screenWidth) - FcSpacing.pageMargin).coerceAtLeast(0.dp)
}
