/*
 * Builds the vertical square feed, where each pager page lays its squares on a grid. SquareBody
 * and SquareFeedBody show the main feed from the view model's shared packing coordinator.
 * DynamicLayoutView either takes a page list from its caller or, given a ContentListKey, reads a
 * keyed collection, and both paths end in DynamicLayoutPageView's VerticalPager. The pager's
 * settled page drives seen marks, remembered positions, read marks, page requests and the playback
 * page. Restoring a saved position must finish, and record its presentation revision, before any
 * of that tracking resumes. Media work is gated twice: SquarePreparedPage composes only pages near
 * the target, and SquarePageMediaHost provides player-hold and preparation locals tied to
 * scrolling and the work gate.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.PagingSquareResponse
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentStore
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.ScrollTransitionContainer
import com.dalbenex.eltatec.ui.component.common.rememberStaggeredAppearanceReveal
import com.dalbenex.eltatec.ui.component.common.rememberVerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.FcButton
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.HapticOnValueChange
import com.dalbenex.eltatec.utils.LocalVideoPlayerHold
import com.dalbenex.eltatec.utils.LocalVideoPreparationAllowed
import com.dalbenex.eltatec.utils.LocalVideoReleaseGate
import com.dalbenex.eltatec.utils.LocalVideoScrollManaged
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.CoroutineScope
import com.dalbenex.eltatec.ui.component.main.screen.DynamicLayoutPageSlotsContent
import androidx.compose.ui.unit.Density
import kotlin.math.abs

/**
 * The full-cup icon uses SquareIconSize and the half-cup icon uses the smaller SquareFabSize, both
 * inset by SquareGapSize on every side.
 */
val SquareIconSize = 94.dp
val SquareFabSize = 66.67.dp
val SquareGapSize = 10.dp

/**
 * Renders an already resolved page list in a VerticalPager. It marks each newly settled page as
 * seen and asks for more pages at the last index. It reports scrolling to workGate under a token
 * owned by this pager. Media preparation opens only once scrolling has stopped and the gate is
 * ready. While a card holds interaction focus, the whole pager is blurred and faded behind
 * SquareInteractionOverlay.
 */
@Composable
fun DynamicLayoutPageView(
    pagingSquareList: List<PagingSquareResponse>,
    pagerState: PagerState,
    workGate: SquareScrollWorkGate,
    resetKey: Any? = null,
    staggeredReveal: Boolean = false,
    interactive: Boolean = true,
    playbackPage: State<Int>? = null,
    onLike: (Int) -> Unit = {},
    seen: (List<Int>) -> Unit = {},
    onUserClick: (UserInterest) -> Unit = {},
    onSquareClick: (Square) -> Unit = {},
    pageWidth: Dp,
    onAuthor: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    squareScreenAdd: () -> Unit,
    pageHeight: Dp,
    showActions: Boolean = false,
    previewMode: Boolean = false,
    onDelete: (Int) -> Unit = {},
    onEdit: (Square) -> Unit = {},
    onTagClick: (String) -> Unit = {},
    topPadding: Dp = 0.dp,
    onSquareLongPress: ((Square) -> Unit)? = null,
) {
    // Both casts require LocalContext to be an activity that is also a ViewModelStoreOwner; any
    // other context throws ClassCastException here.
    val mainViewModel = viewModel<MainViewModel>(LocalContext.current as ViewModelStoreOwner)
    val activity = LocalContext.current as ComponentActivity
    val view: View = LocalView.current
    val density = LocalDensity.current
    val drawerHeight = drawerVisibleHeight()
    // Page size, top padding and the visible drawer height go to pageBounds as raw dp floats, not
    // pixels.
    val bounds = pageBounds(pageWidth.value, pageHeight.value, topPadding.value, drawerHeight.value)
    // A new focus holder is made whenever resetKey changes; a card is focused exactly when owner
    // is non-null.
    val interactionFocus = remember(resetKey) { SquareInteractionFocus() }
    val focused = interactionFocus.owner != null
    // Focus in and focus out both use the Small movement, but pass 0 versus
    // FcMotion.stageSpacingMillis, so the blur to 4.dp and back are timed differently.
    val interactionBlur = animateDpAsState(
        targetValue = if (focused) 4.dp else 0.dp,
        animationSpec = if (focused) FcMotion.tweenSpec(FcMotion.Movement.Small, 0) else FcMotion.tweenSpec(FcMotion.Movement.Small, FcMotion.stageSpacingMillis),
        label = "squareInteractionBlur",
    )
    val interactionOpacity = animateFloatAsState(
        targetValue = if (focused) 0.6f else 1f,
        animationSpec = if (focused) FcMotion.tweenSpec(FcMotion.Movement.Small, 0) else FcMotion.tweenSpec(FcMotion.Movement.Small, FcMotion.stageSpacingMillis),
        label = "squareInteractionOpacity",
    )

    // 페이지가 바뀌면 상호작용 포커스를 닫는다.
    LaunchedEffect(interactionFocus, pagerState) {
        // snapshotFlow also emits the starting page, so focus is cleared once when the effect
        // starts and again on every page change.
        snapshotFlow { pagerState.currentPage }.collect { interactionFocus.clear() }
    }
    DisposableEffect(interactionFocus) {
        // Clearing on dispose keeps a focus owner from outliving the holder's composition.
        onDispose { interactionFocus.clear() }
    }

    // Starts at -1 so the first settled page, even page 0, counts as new.
    var lastMarkedPage by remember(resetKey) { mutableIntStateOf(-1) }
    LaunchedEffect(pagerState, pagingSquareList, resetKey) {
        // lastMarkedPage survives effect restarts because it is keyed only on resetKey. Example:
        // with 5 items, settling on 4 marks it seen and requests more; when the list grows to 10
        // the effect restarts, page 4 equals lastMarkedPage, and nothing is sent again.
        snapshotFlow { pagerState.settledPage }.collect { page ->
            if (page == lastMarkedPage) return@collect
            lastMarkedPage = page
            seen(listOf(page))
            // For an empty list lastIndex is -1, so the starting page 0 already triggers
            // squareScreenAdd.
            if (page >= pagingSquareList.lastIndex) squareScreenAdd()
        }
    }

    val scope = rememberCoroutineScope()
    // A fresh identity object serves as this pager's owner token in workGate for each pager and
    // gate pair.
    val scrollOwner = remember(pagerState, workGate) { Any() }
    DisposableEffect(scrollOwner, workGate) {
        // Releasing the owner on dispose keeps the gate from staying active if this view leaves
        // mid-scroll.
        onDispose { workGate.setOwnerActive(scrollOwner, false) }
    }
    LaunchedEffect(pagerState, workGate, scrollOwner) {
        // Every start and stop of scrolling toggles this owner's active flag in the gate.
        snapshotFlow { pagerState.isScrollInProgress }.collect { scrolling ->
            workGate.setOwnerActive(scrollOwner, scrolling)
        }
    }

    // Seeded with the pager's current page; SquarePreparedPage reads it as its target page while
    // scrolling.
    val preparedMediaPage = remember(resetKey) { mutableIntStateOf(pagerState.currentPage) }
    val mediaPreparationReady = remember(resetKey) { mutableStateOf(false) }
    // When the caller gives no playbackPage, this fallback is used instead; -1 means no page may
    // hold a player until the first preparation completes.
    val fallbackPlaybackPage = remember(resetKey) { mutableIntStateOf(-1) }
    val playbackPageState: State<Int> = playbackPage ?: fallbackPlaybackPage
    // 스크롤과 작업이 멈춘 페이지에서만 미디어 준비를 연다.
    LaunchedEffect(pagerState, resetKey, workGate) {
        // Emits null while scrolling or while the gate is busy. collectLatest then cancels any
        // pending awaitReady, so preparation never opens late on a stale page. Readiness drops at
        // once; on a stop at page 3 it awaits the gate, sets both page states to 3 and only then
        // sets ready.
        snapshotFlow { if (pagerState.isScrollInProgress || workGate.isBusy) null else pagerState.currentPage }.collectLatest { page ->
            if (page == null) {
                mediaPreparationReady.value = false
                return@collectLatest
            }
            workGate.awaitReady()
            preparedMediaPage.intValue = page
            fallbackPlaybackPage.intValue = page
            mediaPreparationReady.value = true
        }
    }

    val revealed = rememberStaggeredAppearanceReveal(staggeredReveal, resetKey)
    val viewport = rememberVerticalScrollTransitionViewport()
    Box(modifier = Modifier.fillMaxSize()) {
        ScrollTransitionContainer(
            viewport = viewport,
            modifier = Modifier.pointerInput(workGate) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    workGate.onUserTouch()
                }
            },
            contentPadding = PaddingValues(0.dp),
        ) { scrollModifier, scrollPadding ->
            VerticalPager(
                state = pagerState,
                modifier = scrollModifier
                    .graphicsLayer { alpha = interactionOpacity.value }
                    .blur(interactionBlur.value),
                contentPadding = scrollPadding,
                beyondViewportPageCount = 1,
                key = { page -> "$resetKey:${pagingSquareList.getOrNull(page)?.hashCode() ?: page}" },
            ) { page ->
                SquarePreparedPage(page, preparedMediaPage, pagerState) {
                    SquarePageMediaHost(page, playbackPageState, mediaPreparationReady, pagerState, workGate) {
                        SquarePageSlots {
                            SquareDynamicPage(
                                response = pagingSquareList[page],
                                page = page,
                                pagerState = pagerState,
                                playbackPage = playbackPageState,
                                interactive = interactive,
                                bounds = bounds,
                                density = density,
                                revealed = revealed,
                                showActions = showActions,
                                scope = scope,
                                view = view,
                                interactionFocus = interactionFocus,
                                onSquareLongPress = onSquareLongPress,
                                activity = activity,
                                mainViewModel = mainViewModel,
                                onAuthor = onAuthor,
                                onTagClick = onTagClick,
                                onSquareClick = onSquareClick,
                                previewMode = previewMode,
                                onLike = onLike,
                                onDelete = onDelete,
                                onUserClick = onUserClick,
                                onEdit = onEdit,
                            )
                        }
                    }
                }
            }
        }
        // The overlay is a sibling drawn above the pager; dismissing it clears focus, which also
        // lifts the blur and fade.
        SquareInteractionOverlay(interactionFocus, scaledDimension(80.dp), { interactionFocus.clear() })
    }
}

/**
 * Chooses the page source. Without key it shows sourcePages under the caller's callbacks. With key
 * it reads the collection's pages and coordinator from MainViewModel, restores and remembers the
 * position, marks reads, and exposes a playback page only while the collection is visible. It also
 * forces actions and interactivity on, and sends square taps to openCollectionSquare. An empty
 * keyed list shows emptyText or a spinner.
 */
@Composable
fun DynamicLayoutView(
    sourcePages: List<PagingSquareResponse>,
    state: PagerState? = null,
    resetKey: Any? = null,
    staggeredReveal: Boolean = false,
    interactive: Boolean = true,
    playbackPage: State<Int>? = null,
    onLike: (Int) -> Unit = {},
    seen: (List<Int>) -> Unit = {},
    onUserClick: (UserInterest) -> Unit = {},
    onSquareClick: (Square) -> Unit = {},
    onAuthor: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    squareScreenAdd: () -> Unit = {},
    showActions: Boolean = false,
    previewMode: Boolean = false,
    onDelete: (Int) -> Unit = {},
    onEdit: (Square) -> Unit = {},
    onTagClick: (String) -> Unit = {},
    topPadding: Dp = 0.dp,
    key: ContentListKey? = null,
    emptyText: Int? = R.string.square_empty,
    onSquareLongPress: ((Square) -> Unit)? = null,
) {
    val mainViewModel = viewModel<MainViewModel>(LocalContext.current as ViewModelStoreOwner)
    // getOrPut keeps one coordinator per key in the view model, so it outlives this composition;
    // new ones share mainViewModel.squareWorkGate.
    val collectionCoordinator = if (key != null) {
        mainViewModel.collectionPacking.getOrPut(key) { SquarePackingCoordinator(mainViewModel.squareWorkGate) }
    } else {
        null
    }
    val pagingSquareList = if (key != null) collectionPages(mainViewModel, key) else sourcePages
    // The start page is clamped to the list. Example: a saved page 7 with 5 pages starts at 4; an
    // empty list gives the range 0..0, so it starts at 0.
    val pagerState = state ?: rememberPagerState(
        initialPage = (collectionCoordinator?.currentPage ?: 0).coerceIn(0, pagingSquareList.lastIndex.coerceAtLeast(0)),
        pageCount = { pagingSquareList.size },
    )

    val destination = mainViewModel.destinationStack.lastOrNull()
    // Only the two channel destinations carry a channel code; every other top destination yields
    // null.
    val destinationChannelCode = when (destination) {
        is NavigationDestination.ChannelSquare -> destination.channelCode
        is NavigationDestination.OneselfChannelSquare -> destination.channelCode
        else -> null
    }
    // 컬렉션이 현재 목적지에 보이는지 판단한다.
    val collectionVisible = when {
        // Checked in order: a channel code must match the top channel destination, a parent
        // content code must match an open Comments destination, and sign 2 keys map status 0 to
        // Creations and any other status to Drafts; all other keys are always visible.
        !key?.channelCode.isNullOrBlank() -> key?.channelCode == destinationChannelCode
        !key?.parentContentCode.isNullOrBlank() -> (destination as? NavigationDestination.Comments)?.contentCode == key?.parentContentCode
        key != null && key.sign == 2 -> destination == if (key.status == 0) NavigationDestination.Creations else NavigationDestination.Drafts
        else -> true
    }
    // Stays -1, so no page holds a player, until the settled-page effect below sees the collection
    // visible.
    val collectionPlaybackPage = remember(key) { mutableIntStateOf(-1) }
    if (key != null) {
        // Always non-null here, since a non-null key made the coordinator above.
        val coordinator = requireNotNull(collectionCoordinator)
        val presentationRevision = coordinator.presentationRevision
        // Remembered per key and pager, so a new pager must restore again; restoring stays true
        // until the restored revision equals the coordinator's current one.
        var restoredRevision by remember(key, pagerState) { mutableStateOf<Long?>(null) }
        val restoring = restoredRevision != coordinator.presentationRevision
        // Reruns when the presentation revision changes or the list goes from empty to filled.
        // Hidden or empty lists skip it, so restoring stays true and no position is saved until
        // then.
        LaunchedEffect(key, coordinator.presentationRevision, pagingSquareList.isEmpty(), collectionVisible) {
            if (!collectionVisible || pagingSquareList.isEmpty()) return@LaunchedEffect
            pagerState.scrollToPage(coordinator.currentPage.coerceIn(0, pagingSquareList.lastIndex))
            restoredRevision = coordinator.presentationRevision
        }
        // restoring is an effect key, so the collector restarts once restoring ends and the
        // current settled page is saved under the new revision.
        LaunchedEffect(key, pagingSquareList.size, presentationRevision, restoring, collectionVisible) {
            snapshotFlow { pagerState.settledPage }.collect { page ->
                if (!collectionVisible || restoring || pagingSquareList.isEmpty()) return@collect
                coordinator.rememberPage(page, presentationRevision)
                if (page >= pagingSquareList.lastIndex) squareScreenAdd()
            }
        }
        // Collected so this composable recomposes when the store's packing generation for the key
        // changes.
        val packingSources by mainViewModel.unifiedContentService.store.packingSources.collectAsState()
        val store = mainViewModel.unifiedContentService.store
        ObserveSquareReading(
            coordinator,
            pagerState,
            store,
            collectionVisible,
            !restoring && coordinator.generation == packingSources[key]?.generation,
        )
        // A hidden collection reports -1, so none of its pages hold a video player.
        LaunchedEffect(key, collectionVisible, pagerState) {
            snapshotFlow { pagerState.settledPage }.collectLatest { page ->
                collectionPlaybackPage.intValue = if (collectionVisible) page else -1
            }
        }
    }
    Column {
        // weight(1f) gives the box the column's remaining height, and its constraints become the
        // page size below.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
            if (key != null) {
                SquarePackingPreparation(mainViewModel, Modifier.fillMaxSize(), key, topPadding)
                if (pagingSquareList.isEmpty()) {
                    val packingSources by mainViewModel.unifiedContentService.store.packingSources.collectAsState()
                    val contentRevision by mainViewModel.unifiedContentService.store.contentRevision.collectAsState()
                    // 패킹 원본에 이 목록 상태의 항목이 하나라도 있으면 아직 준비 중이다.
                    val hasMatchingItem = remember(packingSources, contentRevision, key) {
                        val store = mainViewModel.unifiedContentService.store
                        store.packingSources.value[key]?.batches?.any { batch ->
                            batch.codes.any { code -> store.getResolvedItem(code)?.status == key.status }
                        } == true
                    }
                    val pendingListKeys by mainViewModel.unifiedContentService.store.pendingListKeys.collectAsState()
                    // The empty text appears only when no list request is pending, the coordinator
                    // is not preparing and no matching item exists; otherwise a spinner shows. A
                    // null emptyText shows nothing.
                    if (!pendingListKeys.contains(key) && collectionCoordinator?.isPreparing() != true && !hasMatchingItem) {
                        if (emptyText != null) {
                            Text(
                                text = stringResource(emptyText),
                                modifier = Modifier.align(Alignment.Center),
                                color = FcColors.onSurface,
                            )
                        }
                    } else {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = FcColors.onSurface)
                    }
                }
            }
            val pageHeight = maxHeight
            val pageWidth = maxWidth
            val density = LocalDensity.current
            val bounds = pageBounds(pageWidth.value, pageHeight.value, topPadding.value, drawerVisibleHeight().value)
            // Overwrites the application-wide pixel size on every composition of this box,
            // converting the bounds' dp to pixels and truncating to Int.
            EltaTecApplication.screenWidthPixels = with(density) { bounds.width.dp.toPx() }.toInt()
            EltaTecApplication.screenHeightPixels = with(density) { bounds.height.dp.toPx() }.toInt()
            // Collections scroll under their own coordinator's gate; otherwise the feed
            // coordinator's gate is used.
            val scrollWorkGate = (collectionCoordinator ?: mainViewModel.squarePacking).scrollWorkGate
            DynamicLayoutPageView(
                pagingSquareList = pagingSquareList,
                pagerState = pagerState,
                workGate = scrollWorkGate,
                resetKey = key ?: resetKey,
                staggeredReveal = staggeredReveal,
                interactive = interactive || key != null,
                playbackPage = if (key != null) collectionPlaybackPage else playbackPage,
                onLike = onLike,
                seen = seen,
                onUserClick = onUserClick,
                onSquareClick = if (key != null) { square -> mainViewModel.openCollectionSquare(square) } else onSquareClick,
                pageWidth = pageWidth,
                onAuthor = onAuthor,
                squareScreenAdd = squareScreenAdd,
                pageHeight = pageHeight,
                showActions = showActions || key != null,
                previewMode = previewMode,
                onDelete = onDelete,
                onEdit = onEdit,
                onTagClick = onTagClick,
                topPadding = topPadding,
                onSquareLongPress = onSquareLongPress,
            )
        }
    }
}

/**
 * Marks a page read when its settled page changes while it is visible, mounted and resumed. The
 * effect is keyed only on coordinator and pager, so the three conditions are read through updated
 * states and changing them does not restart collection.
 */
@Composable
@JvmName("ObserveSquareReadingRestart")
internal fun ObserveSquareReading(coordinator: SquarePackingCoordinator, pager: PagerState, store: UnifiedContentStore, visible: Boolean, mounted: Boolean) {
    val main = viewModel<MainViewModel>(LocalContext.current as ViewModelStoreOwner)
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // rememberUpdatedState lets the long-running collector see the latest flags without restarting
    // and losing readingPosition.
    val canRead by rememberUpdatedState(visible && mounted && lifecycleState == Lifecycle.State.RESUMED)
    val mountedRevision by rememberUpdatedState(if (mounted) coordinator.presentationRevision else null)

    LaunchedEffect(coordinator, pager) {
        var readingPosition = SquareReadingPosition(null, coordinator.presentationRevision)
        snapshotFlow {
            // While reading is blocked the page id is null. Example: page 3 shown gives ("3", r)
            // and is marked; hidden gives (null, r) and is skipped; shown again gives ("3", r),
            // which differs from the last value and is marked again.
            SquareReadingPosition(if (canRead) pager.settledPage.toString() else null, mountedRevision ?: coordinator.presentationRevision)
        }.collect { next ->
            if (next == readingPosition) return@collect
            readingPosition = next
            val page = next.pageId?.toIntOrNull() ?: return@collect
            if (!canRead) return@collect
            // Passes both the settled page that triggered the mark and the pager's current page.
            main.markSquareRead(coordinator, store, page, pager.currentPage)
        }
    }
}

/**
 * Keying on squareCupSize discards and rebuilds the whole feed body on each toggle, which resets
 * its pager, restore flags and playback page.
 */
@Composable
@JvmName("SquareBody__orJrPs")
fun SquareBody(topPadding: Dp, mainViewModel: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)) {
    key(mainViewModel.squareCupSize) {
        SquareFeedBody(topPadding, mainViewModel)
    }
}

@Composable
@JvmName("SquareFeedBody")
internal fun SquareFeedBody(topPadding: Dp, mainViewModel: MainViewModel) {
    // The cup size becomes 1 or 0, the servingSize of this feed's list key.
    val flip = if (mainViewModel.squareCupSize) 1 else 0
    val coordinator = mainViewModel.squarePacking
    val store = mainViewModel.unifiedContentService.store
    val revision by store.contentRevision.collectAsState()
    val packingSources by store.packingSources.collectAsState()
    val preparingKeys by store.pendingListKeys.collectAsState()
    val key = ContentListKey("square", servingSize = flip)
    // Pages are presented only when the coordinator serves this exact key and its generation
    // matches the store's packing generation; otherwise the feed is empty. contentRevision is a
    // key so resolved content changes re-present the pages.
    val pages = remember(coordinator.pages, revision, coordinator.key, coordinator.generation, packingSources[key]?.generation, key) {
        if (coordinator.key == key && coordinator.generation == packingSources[key]?.generation) {
            coordinator.presentPages(store)
        } else {
            emptyList()
        }
    }
    val initialPage = coordinator.currentPage.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
    var restoredRevision by remember { mutableStateOf<Long?>(null) }
    var isScrollingToRestoredPosition by remember { mutableStateOf(false) }
    // Restoring while the restore scroll runs, or while a non-empty feed has not yet recorded the
    // current presentation revision; an empty feed never counts as restoring.
    val restoring = isScrollingToRestoredPosition ||
        (pages.isNotEmpty() && restoredRevision != coordinator.presentationRevision)
    val playbackPage = remember { mutableIntStateOf(-1) }
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { pages.size })

    // 저장된 위치로 pager를 되돌린 뒤 복원한 프레젠테이션 리비전을 기록한다.
    LaunchedEffect(flip != 0, coordinator.presentationRevision, pages.isEmpty()) {
        if (pages.isEmpty()) return@LaunchedEffect
        val presentationRevision = coordinator.presentationRevision
        val restored = coordinator.currentPage.coerceIn(0, pages.lastIndex)
        // The scroll is skipped when the pager already sits on the saved page. The flag keeps
        // restoring true across the suspending scroll, and finally clears it even if the effect is
        // cancelled.
        if (pagerState.currentPage != restored) {
            isScrollingToRestoredPosition = true
            try {
                pagerState.scrollToPage(restored)
            } finally {
                isScrollingToRestoredPosition = false
            }
        }
        // Recorded even when no scroll was needed, which ends restoring.
        restoredRevision = presentationRevision
    }

    // Compares the cup size captured at composition with the current one, so a body about to be
    // rebuilt by the toggle reports inactive.
    val feedActive = flip == (if (mainViewModel.squareCupSize) 1 else 0) &&
        mainViewModel.currentScreen == MainScreen.Square && mainViewModel.destinationStack.isEmpty()
    // ObserveSquareReading adds the resumed check itself, so feedActive only checks cup size,
    // screen and an empty destination stack.
    ObserveSquareReading(
        coordinator,
        pagerState,
        store,
        feedActive,
        !restoring && coordinator.generation == packingSources[key]?.generation,
    )

    // Unlike collections, the feed's playback page follows the settled page with no visibility
    // check.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collectLatest { page -> playbackPage.intValue = page }
    }

    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    val feedVisible = flip == (if (mainViewModel.squareCupSize) 1 else 0) &&
        mainViewModel.currentScreen == MainScreen.Square && mainViewModel.destinationStack.isEmpty() &&
        lifecycleState == Lifecycle.State.RESUMED
    val feedLoadGate = coordinator.feedLoadGate
    val cupSize = flip != 0
    // Saves the position, then requests more within two pages of the end. Example: 10 pages,
    // lastIndex 9, so settling on 8 or 9 calls requestSquarePage, but only when
    // feedLoadGate.tryOpen accepts the current packing generation.
    LaunchedEffect(key, pages, packingSources[key], preparingKeys, coordinator.presentationRevision, coordinator.isPreparing(), restoring, feedVisible) {
        snapshotFlow { pagerState.settledPage }.collect { page ->
            if (!feedVisible || restoring || preparingKeys.contains(key)) return@collect
            coordinator.rememberPage(page, coordinator.presentationRevision)
            if (page < pages.lastIndex - 1) return@collect
            if (feedLoadGate.tryOpen(packingSources[key]?.generation)) mainViewModel.requestSquarePage(cupSize)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        DynamicLayoutView(
            sourcePages = pages,
            state = pagerState,
            resetKey = cupSize,
            playbackPage = playbackPage,
            onLike = { mainViewModel.likeSquare(it) },
            seen = { mainViewModel.markSquaresSeen(it) },
            onUserClick = { mainViewModel.openUserInterest(it) },
            onSquareClick = { mainViewModel.openSquare(it) },
            onAuthor = { a, b, c, d -> mainViewModel.openAuthor(a, b, c, d) },
            squareScreenAdd = {
                if (feedVisible && !restoring && !preparingKeys.contains(key) && feedLoadGate.tryOpen(packingSources[key]?.generation)) {
                    mainViewModel.requestSquarePage(cupSize)
                }
            },
            showActions = true,
            onDelete = { mainViewModel.deleteSquare(it) },
            onEdit = { mainViewModel.editSquare(it) },
            onTagClick = { mainViewModel.openTag(it) },
            topPadding = topPadding,
        )

        // The preparing label shows only for an empty feed while the coordinator, the packing
        // source or the store reports preparation.
        if (pages.isEmpty() && (coordinator.isPreparing() || coordinator.isPreparingFor(packingSources[key]) || preparingKeys.contains(key))) {
            Text(
                text = stringResource(R.string.square_preparing),
                modifier = Modifier.align(Alignment.Center),
                color = FcColors.onSurface.copy(alpha = 0.6f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Provides video locals for one page. Example: with playback page 4, pages 3, 4 and 5 hold
 * players; with -1 none do. Preparation also needs the prepared flag, a still pager and an idle
 * gate, and awaitReady is exposed as the release gate.
 */
@Composable
internal fun SquarePageMediaHost(page: Int, currentPageState: State<Int>, preparationAllowed: State<Boolean>, pagerState: PagerState, workGate: SquareScrollWorkGate, content: @Composable () -> Unit) {
    // 현재 재생 페이지와 인접한 페이지만 플레이어를 붙잡고, 준비 시작은 스크롤과 작업 gate가 비었을 때만 허용한다.
    CompositionLocalProvider(
        LocalVideoPlayerHold provides (currentPageState.value >= 0 && abs(page - currentPageState.value) <= 1),
        LocalVideoPreparationAllowed provides (preparationAllowed.value && !pagerState.isScrollInProgress && !workGate.isBusy),
        LocalVideoScrollManaged provides true,
        LocalVideoReleaseGate provides workGate::awaitReady,
        content = content,
    )
}

@Composable
internal fun SquarePageSlots(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        content()
    }
}

/**
 * One pager page of squares laid on the grid its response names (columns, rows, each 1..48); a
 * page without a usable grid stays blank. A card's tap goes to [onSquareLongPress], or without one
 * opens the card's menu (+1 and delete reach [onUserClick] and [onDelete]); its expansion opens it
 * through [onSquareClick].
 */
@Composable
internal fun SquareDynamicPage(
    response: PagingSquareResponse,
    page: Int,
    pagerState: PagerState,
    playbackPage: State<Int>,
    interactive: Boolean,
    bounds: SquarePageBounds,
    density: Density,
    revealed: Boolean,
    showActions: Boolean,
    scope: CoroutineScope,
    view: View,
    interactionFocus: SquareInteractionFocus,
    onSquareLongPress: ((Square) -> Unit)?,
    activity: ComponentActivity,
    mainViewModel: MainViewModel,
    onAuthor: (String, String, String, String) -> Unit,
    onTagClick: (String) -> Unit,
    onSquareClick: (Square) -> Unit,
    previewMode: Boolean,
    onLike: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onUserClick: (UserInterest) -> Unit,
    onEdit: (Square) -> Unit,
) {
    val ratio = response.pageGridRatio
    if (ratio.size != 2 || ratio.any { it !in 1..48 }) return
    // DynamicLayoutPageSlotsContent returns a composable function, which the trailing () invokes
    // at once in this composition.
    DynamicLayoutPageSlotsContent(
        interactive, pagerState, page, response, playbackPage, bounds,
        SquarePackingGrid(columns = ratio[0], rows = ratio[1]), density, revealed, showActions, scope, view,
        interactionFocus, onSquareLongPress, activity, mainViewModel, onAuthor, onTagClick, onSquareClick,
        previewMode, onDelete, onLike, onUserClick,
        // A card's comment action: one's own post is edited, another's gets a public comment.
        { if (isAuthoredByCurrentUser(it.userCode, mainViewModel.observableUser.userCode)) onEdit(it) else mainViewModel.openPublicComment(it) },
    )()
}

/**
 * Composes a page's content once it is within one page of the target, and keeps it composed
 * afterwards.
 */
@Composable
internal fun SquarePreparedPage(page: Int, currentPageState: State<Int>, pagerState: PagerState, content: @Composable () -> Unit) {
    var prepared by remember { mutableStateOf(false) }

    // While scrolling, the target is the page last prepared for media rather than the pager's
    // moving currentPage, so pages passed mid-fling are not composed. Example: with target 5, only
    // pages 4 to 6 qualify.
    val isSettled by remember(page, pagerState, currentPageState) {
        derivedStateOf {
            val targetPage = if (pagerState.isScrollInProgress) currentPageState.value else pagerState.currentPage
            abs(page - targetPage) <= 1
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // 한 번 준비된 페이지는 이후에도 유지한다.
        if (prepared || isSettled) {
            // Setting prepared after a successful composition keeps the content composed even
            // after the page moves out of the window.
            SideEffect { prepared = true }
            content()
        }
    }
}

/**
 * Toggles the cup size on tap with no ripple and gives haptic feedback on each change. The
 * half-cup icon is drawn at the smaller FAB size.
 */
@Composable
fun SquareCupSizeSelector(mainViewModel: MainViewModel) {
    val context: Context = LocalContext.current
    val squareCupSize = mainViewModel.squareCupSize
    HapticOnValueChange(squareCupSize, FcHapticFeedback.Impact)
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.clickable(interactionSource = interactionSource, indication = null, onClick = { mainViewModel.toggleSquareCupSize(context) }),
    ) {
        BlurReplaceAnimatedContent(
            targetState = squareCupSize,
            label = "CupSizeToggle",
            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
            blurRadius = 0f,
            onTransitionSettled = {},
            modifier = Modifier,
        ) { isHalf ->
            Icon(
                painter = painterResource(if (isHalf) R.drawable.cup_half else R.drawable.cup_full),
                contentDescription = null,
                modifier = Modifier.size(if (isHalf) SquareFabSize else SquareIconSize).padding(SquareGapSize),
                tint = FcColors.onSurface,
            )
        }
    }
}

/**
 * Opens a menu of edit, delete and clear-selection items from a pill button. The menu holds only
 * what applies: edit and delete need enabled, and clear selection needs a non-empty selection.
 */
@Composable
@JvmName("SquareCommentActionButton")
internal fun SquareCommentActionButton(
    iconSize: Dp,
    containerColor: Color,
    contentColor: Color,
    border: BorderStroke,
    contentPadding: PaddingValues,
    selectionSize: Int,
    enabled: Boolean,
    editEnabled: Boolean,
    onLongClick: () -> Unit,
    onClick: () -> Unit,
    onClearSelection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With neither actions nor a selection, the menu would be empty, so nothing is drawn.
    if (!enabled && selectionSize == 0) return
    var expanded by remember { mutableStateOf(false) }
    Box {
        FcButton(
            onClick = { expanded = true },
            modifier = modifier,
            shape = pillShape,
            border = border,
            containerColor = containerColor,
            contentColor = contentColor,
            contentPadding = contentPadding,
        ) {
            Icon(
                imageVector = Icons.Rounded.Forum,
                contentDescription = stringResource(R.string.more_options),
                modifier = Modifier.size(iconSize),
                tint = contentColor,
            )
        }
        FcDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            if (enabled) {
                // Edit calls onLongClick and stays visible but disabled when editEnabled is false;
                // each item closes the menu after its callback.
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.edit)) },
                    onClick = { onLongClick(); expanded = false },
                    enabled = editEnabled,
                )
            }
            if (enabled) {
                // Delete calls onClick.
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.delete)) },
                    onClick = { onClick(); expanded = false },
                )
            }
            if (selectionSize > 0) {
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.clear_selection, selectionSize)) },
                    onClick = { onClearSelection(); expanded = false },
                )
            }
        }
    }
}

/**
 * A blank author code never matches, so two blank codes are not treated as the same user.
 */
fun isAuthoredByCurrentUser(authorCode: String, currentUserCode: String): Boolean = authorCode.isNotBlank() && authorCode == currentUserCode
