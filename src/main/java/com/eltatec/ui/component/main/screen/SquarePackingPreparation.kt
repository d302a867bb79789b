/*
 * Sizes and runs post packing for the main square feed or for one collection list. The composable
 * turns its constraints, top inset and drawer chrome into page bounds. It bundles those bounds
 * with density, locale, direction, date, zone, line pitch and column count into an environment. A
 * launched effect then runs the coordinator's prepare whenever the list key, source, environment,
 * lifecycle activity or collection revision changes. Measurement goes through an invisible
 * SubcomposeLayout owned by a remembered measurer and is serialized by the view model's mutex.
 * collectionPages reads the same per-key coordinator map, so both functions share whichever
 * coordinator is created first for a key.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.main.ActivityPanelColumnState
import com.dalbenex.eltatec.ui.component.main.LocalActivityPanelIsColumn
import com.dalbenex.eltatec.ui.component.main.LocalPagesColumnState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.pagesWidthBesideColumn
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.utils.LogUtil
import com.dalbenex.eltatec.utils.rememberPostBodyLinePitch
import com.dalbenex.eltatec.utils.statusBarHeightDp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.sync.withLock

/**
 * Packs square-like post grids using the width/height of the currently visible content area.
 *
 * @param contentListPacking null 이면 메인 [MainViewModel.squarePacking] 코디네이터를, 아니면 이 키의 컬렉션 코디네이터를 쓴다.
 * @param topInset 페이지 영역 계산에 쓰는 위쪽 여백. null 이면 상태 표시줄 높이와 메인 리본 여백의 합을 쓴다.
 */
@Composable
@JvmName("SquarePackingPreparation_IColEu4")
internal fun SquarePackingPreparation(
    mainViewModel: MainViewModel,
    modifier: Modifier = Modifier,
    contentListPacking: ContentListKey? = null,
    topInset: Dp? = null,
) {
    // Collection coordinators are created on first use through getOrPut and all share the view
    // model's squareWorkGate, so the first caller for a key, this composable or collectionPages,
    // owns the instance from then on.
    val coordinator =
        if (contentListPacking == null) {
            mainViewModel.squarePacking
        } else {
            mainViewModel.collectionPacking.getOrPut(contentListPacking) {
                SquarePackingCoordinator(mainViewModel.squareWorkGate)
            }
        }
    val store = mainViewModel.unifiedContentService.store
    val packingSnap = store.packingSources.collectAsState().value
    val storeRevision by store.contentRevision.collectAsState()
    val packingListKey =
        contentListPacking ?: ContentListKey("square", servingSize = if (mainViewModel.squareCupSize) 1 else 0)
    val packingSource = packingSnap[packingListKey]
    // The disposer clears willRelayout only while it still holds this exact reference, so a newer
    // composition that installed its own callback is not wiped out.
    DisposableEffect(coordinator) {
        val relayout = TravelingCards::relayout
        coordinator.willRelayout = relayout
        onDispose {
            if (coordinator.willRelayout === relayout) coordinator.willRelayout = null
        }
    }
    val lc = LocalLifecycleOwner.current.lifecycle
    // STARTED 이상인 동안에만 페이지 준비를 진행한다.
    val isPackingActive = remember(lc) { mutableStateOf(lc.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    DisposableEffect(lc) {
        // Resyncing here covers a lifecycle change between the remember above and the effect
        // running.
        isPackingActive.value = lc.currentState.isAtLeast(Lifecycle.State.STARTED)
        val observer = LifecycleEventObserver { _, _ ->
            isPackingActive.value = lc.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        lc.addObserver(observer)
        onDispose { lc.removeObserver(observer) }
    }
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val layoutDirection = LocalLayoutDirection.current
    val insetAtTop = mainRibbonContentInset()
    val drawerChromeHeightDp = drawerVisibleHeight()
    val statusBarH = statusBarHeightDp()
    val measurer = remember { SquarePostMeasurer() }
    val containerView = LocalView.current
    val footerLinePitch = rememberPostBodyLinePitch()
    BoxWithConstraints(modifier = modifier) {
        // 메인 탭이 아닌 화면의 메인 패킹은 활동 패널 옆에 남는 폭과 그 컬럼 상태를 쓴다.
        val awayFromHome = contentListPacking == null && mainViewModel.currentScreen != MainScreen.Square
        // If pagesWidthBesideColumn returns null, the away-from-home width falls back to the full
        // maxWidth.
        val containerWidth =
            if (awayFromHome) {
                val activityRightRemoval =
                    pagesWidthBesideColumn(mainViewModel.activityPanel.columnStateAwayFromHome)
                activityRightRemoval ?: maxWidth
            } else {
                maxWidth
            }
        val resolvedColumnState =
            if (awayFromHome) {
                mainViewModel.activityPanel.columnStateAwayFromHome
            } else {
                LocalPagesColumnState.current ?: mainViewModel.activityPanel.columnState
            }
        val isThirdColumn =
            LocalActivityPanelIsColumn.current &&
                resolvedColumnState == ActivityPanelColumnState.Third
        // An explicit topInset replaces the status bar plus ribbon inset entirely rather than
        // adding to it.
        val pageBounds = pageBounds(
            containerWidth.value,
            maxHeight.value,
            (topInset ?: (statusBarH + insetAtTop)).value,
            drawerChromeHeightDp.value,
        )
        val locale = configuration.locales.toLanguageTags()
        val layoutDirectionRtl = layoutDirection == LayoutDirection.Rtl
        // Date and zone are read during composition, so they are refreshed only when this block
        // recomposes.
        val todayIsoDate = LocalDate.now().toString()
        val zoneId = ZoneId.systemDefault().id
        val environment =
            SquarePackingEnvironment(
                pageBounds.width,
                pageBounds.height,
                density.density,
                density.fontScale,
                locale,
                layoutDirectionRtl,
                todayIsoDate,
                zoneId,
                footerLinePitch,
                if (isThirdColumn) 2 else 1,
            )
        // Runs after every successful composition, so the view model always has the latest bounds
        // for this key, even when preparation is inactive.
        SideEffect {
            mainViewModel.updateLiveContainerSize(packingListKey, pageBounds, density)
        }
        val isPackingActiveStarted = isPackingActive.value
        // 뷰 상태가 바뀌면 이동 애니메이션 시간만큼 스크롤 작업 게이트를 연장한다.
        LaunchedEffect(mainViewModel.viewState, isPackingActiveStarted) {
            coordinator.scrollWorkGate.extendDeadlines(FcMotion.mediumMovementDurationMillis.toLong())
        }
        // 컬렉션 목록일 때만 콘텐츠 리비전 변화로 다시 준비한다.
        val coordinatorRevision = if (contentListPacking != null) storeRevision else 0L
        LaunchedEffect(
            packingListKey,
            packingSource,
            environment,
            isPackingActiveStarted,
            coordinatorRevision,
        ) {
            // The effect is keyed on isPackingActiveStarted, so returning early while stopped is
            // enough: it relaunches once the lifecycle reaches STARTED again.
            if (!isPackingActive.value) return@LaunchedEffect
            coordinator.scrollWorkGate.awaitPreparationReady()
            coordinator.prepare(
                packingListKey,
                packingSource,
                environment,
                store,
                { coordinator.scrollWorkGate.awaitPreparationReady() },
                { coordinator.scrollWorkGate.awaitReady() },
                { inputs ->
                    // 측정은 뮤텍스로 한 번에 하나만 돈다. 스크롤 중이면 한 프레임 예산 안에서 하나씩,
                    // 아니면 16개씩 측정하고, 결과가 비면 다음 프레임에 다시 시도한다.
                    val scrollWorkGate = coordinator.scrollWorkGate
                    // Starting with an empty list forces at least one pass. The loop keeps going
                    // until the measurer produces results.
                    var measured: List<Float> = emptyList()
                    while (measured.isEmpty()) {
                        // The lock is released when withLock returns, so the frame wait below
                        // never holds the mutex.
                        measured = mainViewModel.squareMeasurementMutex.withLock {
                            scrollWorkGate.awaitPreparationReady()
                            if (scrollWorkGate.isBusy) {
                                val frameTimeNanos = withFrameNanos { it }
                                // 주사율을 알 수 없거나 0 이하이면 60Hz 로 본다.
                                val refreshRate =
                                    containerView.display?.refreshRate
                                        ?.takeIf { it.isFinite() && it > 0f }
                                        ?: 60f
                                val budget =
                                    SquareMeasurementBudget(true, frameTimeNanos, (1_000_000_000 / refreshRate).toLong())
                                // While busy, each run measures at most one item, and the
                                // predicate lets it continue only while the frame budget lasts.
                                measurer.measureRun(containerView, inputs, 1, 0L) { !budget.isExhausted() }
                            } else {
                                // While idle, runs take up to 16 items and stop as soon as the
                                // scroll gate becomes busy. The fourth argument is 32,000,000 only
                                // while the coordinator is rebuilding.
                                measurer.measureRun(
                                    containerView,
                                    inputs,
                                    16,
                                    if (coordinator.rebuilding.value) 32_000_000L else 0L,
                                ) { !scrollWorkGate.isBusy }
                            }
                        }
                        // Waiting one frame before retrying keeps an empty result from spinning
                        // the loop within the same frame.
                        if (measured.isEmpty()) withFrameNanos { }
                    }
                    measured
                },
            )
            // The metrics are logged only after prepare returns, and only when the coordinator
            // recorded some.
            coordinator.lastMetrics?.let { LogUtil.i("SquarePackingDebug", it) }
        }
        // This effect runs for both the main feed and collections on every store revision.
        LaunchedEffect(storeRevision) {
            coordinator.syncPagesWithStore(store)
        }
        // The root frame is republished after each composition so the measurer sees the current
        // density.
        SideEffect { measurer.publishRootFrame(density) }
        // 보이지 않는 측정 전용 레이아웃이므로 크기 0, 시멘틱 없음.
        SubcomposeLayout(
            state = measurer.state,
            modifier = Modifier
                .size(0.dp)
                .clearAndSetSemantics { },
            measurePolicy = { layout(0, 0) {} },
        )
    }
}

/**
 * 이 [ContentListKey] 의 코디네이터가 준비한 페이지 중 그리드 콘텐츠가 있는 것만 돌려준다.
 * 코디네이터가 아직 다른 키를 맡고 있으면 빈 목록을 돌려준다.
 */
@Composable
internal fun collectionPages(
    main: MainViewModel,
    key: ContentListKey,
): List<PagingSquareResponse> {
    val store = main.unifiedContentService.store
    val storeRevision by store.contentRevision.collectAsState()
    // The fallback coordinator built here is identical to the one SquarePackingPreparation would
    // create, so it does not matter which function touches a key first.
    val coordinator =
        main.collectionPacking.getOrPut(key) {
            SquarePackingCoordinator(main.squareWorkGate)
        }
    val pages = coordinator.pages
    // The filtered list is recomputed only when the pages reference, the store revision or the key
    // changes.
    return remember(pages, storeRevision, key) {
        // A coordinator still bound to another key yields an empty list, so stale pages from a
        // different list are never shown.
        if (coordinator.key == key) {
            coordinator.displayedPages(store).filter { it.gridContentList.isNotEmpty() }
        } else {
            emptyList()
        }
    }
}
