/*
 * Builds the pending and unread comment screen and its pieces: an overflow menu for an open
 * content thread, a tilted post card, moderation retry menus, and a list card wrapper.
 * UnreadCommentsScreen reads the unified content store's lists and content revision. From them it
 * builds a CommentPagePresentation and hands it to UnreadCommentsListBuilder together with holders
 * remembered per thread or author (itemStates, expandedState). In review-queue mode,
 * loadMoreComments asks MainViewModel.requestReviewList for the first page. A snapshotFlow
 * watching the LazyColumn requests the next page once the last item is visible and a cursor
 * exists. In thread mode the list holds at most the one thread item.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.canRequestUnifiedModeration
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.rememberRelativeTimeText
import com.dalbenex.eltatec.ui.component.common.rememberVerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.fcShadow
import com.dalbenex.eltatec.ui.component.theme.toSimplifiedChineseBodyStyle
import com.dalbenex.eltatec.utils.DateTimeUtils
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.dalbenex.eltatec.utils.DynamicLayoutPresentation
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader
import com.dalbenex.eltatec.utils.findVideoUrl
import com.dalbenex.eltatec.utils.getMinHeight
import com.dalbenex.eltatec.utils.rememberPlayUrlState
import java.time.LocalDateTime
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Shows one overflow action for the open thread: delete when the viewer owns a deletable item,
 * otherwise an open-on-surface action labelled as report. Nothing renders when neither applies.
 */
@Composable
fun ContentThreadRibbonActions(thread: NavigationDestination.ContentThread) {
    val mainViewModel: MainViewModel = viewModel()
    val planetViewModel: PlanetViewModel = viewModel()
    val contentStore = mainViewModel.unifiedContentService.store
    val contentRevision by contentStore.contentRevision.collectAsState()
    // Keyed on contentRevision so that any store update resolves the item again; keyed only on the
    // code, a cached null or stale item would survive changes.
    val item = remember(contentRevision, thread.contentCode) {
        contentStore.getResolvedItem(thread.contentCode)
    }
    val threadItem = mainViewModel.showUnreadCommentItem
    // Draws nothing while the thread has an error, when the view model's thread item is missing or
    // belongs to another code, when the store cannot resolve the item, when this thread is not the
    // top destination, or when the viewer's user code is blank.
    if (mainViewModel.threadError != null
      || threadItem == null || threadItem.contentCode != thread.contentCode
      || item == null
      || mainViewModel.destinationStack.lastOrNull() != thread
      || mainViewModel.observableUser.userCode.isBlank()
    ) {
        return
    }
    // canDelete needs mine and canReport needs !mine, so after the check below exactly one of them
    // is true.
    val mine = item.userCode == mainViewModel.observableUser.userCode
    val canDelete = mine && item.canDelete == 1
    val onSquare = item.nativeSurfaces.contains("square")
    // && binds tighter than ||, so this reads onSquare || (planet && h3Cell not blank); for
    // surfaces ["planet"] with a blank h3Cell the result is false.
    val canJump = onSquare ||
        item.nativeSurfaces.contains("planet") && item.h3Cell.isNotBlank()
    val canReport = !mine && item.status == 0 && canJump
    if (!canDelete && !canReport) return

    // Keyed on thread, so moving to another thread starts with the menu closed.
    val expanded = remember(thread) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The handle dims to half alpha while its menu is open.
        NavigationRibbonIconButton(
            Icons.Rounded.DragHandle,
            stringResource(R.string.unread_comment_more_actions),
            onClick = { expanded.value = true },
            alpha = if (expanded.value) 0.5f else 1f
        )
        FcDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            // Only the delete action is tinted with the error color; the other action keeps the
            // ambient content color.
            val highlightColor = if (canDelete) {
                MaterialTheme.colorScheme.error
            } else {
                LocalContentColor.current
            }
            FcDropdownMenuItem(
                text = {
                    Text(
                        text = stringResource(
                            if (canDelete) R.string.unread_comment_delete_content else R.string.unread_comment_report
                        ),
                        style = MaterialTheme.typography.bodyMedium
                    )
                },
                onClick = {
                    expanded.value = false
                    if (canDelete) {
                        // threadItem.contentCode equals thread.contentCode here, because the guard
                        // above returns when they differ.
                        mainViewModel.deleteContentRecord(threadItem.contentCode)
                    } else if (onSquare) {
                        // Items that are not on the square passed canJump through the planet
                        // branch, so they have a non-blank h3Cell for the planet view.
                        mainViewModel.openContentOnSquare(threadItem.id)
                    } else {
                        planetViewModel.openContentOnPlanet(threadItem.id, thread.contentCode)
                    }
                },
                trailingIcon = {
                    Icon(
                        if (canDelete) Icons.Rounded.DeleteOutline else Icons.AutoMirrored.Rounded.OpenInNew,
                        contentDescription = null
                    )
                },
                colors = MenuDefaults.itemColors(
                    textColor = highlightColor,
                    trailingIconColor = highlightColor
                )
            )
        }
    }
}

/**
 * Draws one post as a card tilted by one degree: the viewer's own posts sit at the start edge
 * turned -1°, others sit at the end edge turned +1°. In uniform mode the card fills the available
 * width with no height cap. Otherwise it uses parentWidth, and its content height is capped from
 * that width.
 */
@Composable
@JvmName("ThreadPostCard_942rkJo")
fun ThreadPostCard(
    content: Square,
    mainViewModel: MainViewModel,
    parentWidth: Dp,
    uniformComments: Boolean,
    onClick: () -> Unit
) {
    val isOwnPost = content.userCode == mainViewModel.observableUser.userCode
    val postAlignment = if (isOwnPost) Alignment.Start else Alignment.End
    val postShape = createSquircleShape(FcSpacing.tight)
    val layout = content.dynamicLayout
    val playUrl = layout?.findVideoUrl()
    val playUrlState = rememberPlayUrlState(playUrl ?: "")
    val density = LocalDensity.current
    val createTimeTxt = rememberRelativeTimeText(content.createTime)
    // The time label is shown only when createTime, parsed with the given pattern against now,
    // yields a known relative span.
    val shouldShowCreateTime = DateTimeUtils.toRelativeTimeSpan(
        content.createTime,
        LocalDateTime.now(),
        "yyyy-MM-dd HH:mm:ss"
    ) != DateTimeUtils.RelativeTimeSpan.Unknown
    // Pixel width of the time label, reported by its onSizeChanged. It starts at 0, so the first
    // cap ignores the label, and it resets when createTime changes.
    var timeTextWidth by remember(content.createTime) { mutableIntStateOf(0) }
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth()
    ) {
        val postWidth = if (uniformComments) maxWidth else parentWidth
        val animatedWidth by animateDpAsState(
            postWidth,
            animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small, 0),
            label = "threadPostWidth"
        )
        // Zero means no height has been reported yet. The keys include animatedWidth, so every
        // animation frame of a width change clears the value back to the estimate.
        var measuredHeight by remember(content.contentCode, animatedWidth, layout) { mutableFloatStateOf(0f) }
        // The non-uniform cap is parentWidth minus the label width, minus tight spacing when the
        // label shows, floored at 1.dp. For example, 300.dp with a 60.dp label gives 240.dp less
        // the spacing, so these cards stay about as tall as they are wide.
        val contentMaxHeight = if (uniformComments) {
            Dp.Infinity
        } else {
            (parentWidth - with(density) { timeTextWidth.toDp() } -
                (if (shouldShowCreateTime) FcSpacing.tight else 0.dp)).coerceAtLeast(1.dp)
        }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = postAlignment
        ) {
            // animateContentSize smooths height changes, while width follows the separately
            // animated animatedWidth.
            Column(
                modifier = Modifier
                    .animateContentSize(
                        animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Small, 0)
                    )
                    .width(animatedWidth)
                    .rotate(if (isOwnPost) -1f else 1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = postAlignment
            ) {
                if (shouldShowCreateTime) {
                    // Its measured width feeds timeTextWidth, which narrows contentMaxHeight on
                    // the next composition.
                    Text(
                        text = createTimeTxt,
                        modifier = Modifier
                            .onSizeChanged { timeTextWidth = it.width }
                            .padding(horizontal = FcSpacing.tight),
                        color = FcColors.onBackground.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.toSimplifiedChineseBodyStyle()
                    )
                    Spacer(Modifier.height(FcSpacing.tight))
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = contentMaxHeight)
                        .fcShadow(FcShadows.layer2, postShape)
                        .clip(postShape)
                        .background(FcColors.surface)
                        .clickable(
                            onClickLabel = stringResource(
                                if (uniformComments) R.string.unread_comment_open_from_reply else R.string.unread_comment_open_own_post
                            ),
                            onClick = onClick
                        )
                ) {
                    if (layout != null) {
                        // Prefers the height reported through onScaleChanged, falls back to
                        // getMinHeight's estimate for this width, floors it at 1 and then caps it.
                        // For example, with nothing reported, an estimate of 420 and a 240.dp cap,
                        // the content gets 240.dp; with the infinite cap the comparison is false
                        // and the height is kept.
                        val minHeight = measuredHeight.takeIf { it > 0f } ?: getMinHeight(layout, animatedWidth.value)
                        val height = if (minHeight < 1f) 1f else minHeight
                        val contentHeight = if (height > contentMaxHeight.value) contentMaxHeight else height.dp
                        // onScaleChanged writes measuredHeight, which triggers a recomposition
                        // that sizes the box with the reported value.
                        DynamicLayoutContent(
                            layout,
                            Modifier
                                .fillMaxWidth()
                                .height(contentHeight),
                            fixedWidth = animatedWidth.value,
                            fixedHeight = contentHeight.value,
                            playUrl = playUrlState.value,
                            updatePlayUrl = { playUrlState.value = it },
                            onContentTap = onClick,
                            squarePostId = content.id,
                            presentation = DynamicLayoutPresentation.FullContent,
                            onScaleChanged = { measuredHeight = it },
                        )
                    } else {
                        // Without a dynamic layout the card falls back to the author's nickname
                        // over the plain text content.
                        Column(
                            modifier = Modifier.padding(FcSpacing.tight)
                        ) {
                            // 发表评论的用户昵称
                            Text(
                                text = content.sysUserDto.nickname,
                                color = FcColors.muted,
                                style = MaterialTheme.typography.toSimplifiedChineseBodyStyle()
                            )
                            val parentTextContent = content.textContent
                            Text(
                                text = parentTextContent,
                                color = FcColors.onBackground
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows two moderation buttons, retry and replay, each with its own menu, only for items whose
 * relation state is pending and that pass canRequestUnifiedModeration.
 */
@Composable
internal fun ThreadReviewActions(
    square: Square,
    mainViewModel: MainViewModel,
    onReviewed: () -> Unit
) {
    if (square.relationState != "pending" ||
        !square.canRequestUnifiedModeration()) return

    // Acts as an in-flight flag: it is set when a moderation request starts and disables the menu
    // items until the request's callback clears it.
    val retryExpanded = remember(square.contentCode) { mutableStateOf(false) }
    // Says which menu is open: true for retry, false for replay, null for none, so at most one
    // menu shows at a time.
    val replayExpanded = remember(square.contentCode) { mutableStateOf<Boolean?>(null) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // The loop value picks each button's icon, label and menu, and is the flag passed to
        // retryUnifiedModeration.
        listOf(true, false).forEach { retry ->
            Box {
                val icon =
                    if (retry) Icons.Rounded.AddCircleOutline else Icons.Rounded.RemoveCircleOutline
                val label = stringResource(
                    if (retry) {
                        R.string.review_retry
                    } else {
                        R.string.review_replay
                    }
                )
                NavigationRibbonIconButton(
                    icon,
                    label,
                    onClick = { replayExpanded.value = retry }
                )
                // Open only when the shared selector equals this button's value; dismissing resets
                // it to null and closes both menus.
                FcDropdownMenu(
                    expanded = replayExpanded.value == retry,
                    onDismissRequest = { replayExpanded.value = null }
                ) {
                    FcDropdownMenuItem(
                        text = {
                            Text(
                                stringResource(
                                    if (retry) {
                                        R.string.review_retry_without_more
                                    } else {
                                        R.string.review_replay_with_tone
                                    }
                                ),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        },
                        enabled = !retryExpanded.value,
                        onClick = {
                            replayExpanded.value = null
                            retryExpanded.value = true
                            mainViewModel.retryUnifiedModeration(square.contentCode, retry) {
                                // The busy flag is cleared before onReviewed, so the caller's
                                // reaction sees the items enabled again.
                                retryExpanded.value = false
                                onReviewed()
                            }
                        }
                    )
                    // Only the retry menu has the attributes entry, which opens the review
                    // attributes without setting the busy flag.
                    if (retry) {
                        FcDropdownMenuItem(
                            text = {
                                Text(
                                    stringResource(R.string.review_attribute_action),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            },
                            enabled = !retryExpanded.value,
                            onClick = {
                                replayExpanded.value = null
                                mainViewModel.openReviewAttributes(square)
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pending comment review page, for one content thread or for an author's review queue.
 */
@Composable
fun UnreadCommentsScreen(threadDestination: NavigationDestination.ContentThread? = null, authorCode: String? = null) {
    val mainViewModel = viewModel<MainViewModel>()
    val threadContentCode = threadDestination?.contentCode
    // The page counts as current when the top destination is its own: the thread, else
    // ReviewAuthor for the author, else the general UnreadComments destination.
    val isCurrentPage = (mainViewModel.destinationStack.lastOrNull() ==
        (threadDestination ?: authorCode?.let(NavigationDestination::ReviewAuthor) ?: NavigationDestination.UnreadComments))
    val unifiedContentStore = mainViewModel.unifiedContentService.store
    val unifiedLists by unifiedContentStore.lists.collectAsState()
    val contentRevision by unifiedContentStore.contentRevision.collectAsState()
    val reviewScrollViewport = rememberVerticalScrollTransitionViewport()
    val reviewListState = rememberLazyListState()
    // Selects the pending square list with status 0; without an author the user code is empty.
    val reviewListKey = ContentListKey(surface = "square", userCode = authorCode.orEmpty(), relationState = "pending", status = 0)
    val reviewResponse = unifiedLists[reviewListKey]?.response
    val selection = mainViewModel.contentThreadSelection
    // Thread mode yields the view model's thread item only when its code matches, so the list has
    // zero or one entry. Queue mode reads the squares stored for the list key. contentRevision and
    // the response in the keys recompute the list after store updates.
    val loadedComments = remember(threadContentCode, selection, reviewListKey, reviewResponse, contentRevision) {
        if (threadContentCode != null) {
            listOfNotNull(mainViewModel.showUnreadCommentItem).filter { it.contentCode == threadContentCode }
        } else {
            mainViewModel.squaresForList(reviewListKey)
        }
    }
    val loadingReview = mainViewModel.reviewRequestId != null
    // Loading comes from the review request in queue mode and from thread loading in thread mode.
    // The failure flag and the more-pages flag apply only in queue mode, and the error only in
    // thread mode.
    val targetPage = CommentPagePresentation(
        loadedComments,
        if (threadContentCode == null) loadingReview else mainViewModel.threadLoading,
        threadContentCode == null && mainViewModel.reviewRequestFailed,
        if (threadContentCode != null) mainViewModel.threadError else null,
        threadContentCode == null && reviewResponse?.nextCursor != null
    )
    // One holder per thread or author, seeded with the current target so the first frame has
    // content.
    val displayedPage = remember(threadContentCode, authorCode) {
        CommentPagePresentationState().apply { presentation = targetPage }
    }
    // Only the current page takes new presentations; other pages keep what they showed.
    if (isCurrentPage) displayedPage.presentation = targetPage
    // Read after the assignment above, so the current page shows this composition's target right
    // away.
    val page = displayedPage.presentation
    val comments = page.chains
    // The list's per-comment selections, one holder per thread or author.
    val itemStates = remember(threadContentCode, authorCode) { LinkedHashMap<String, UnreadCommentItemState>() }
    // Shared with the list builder and remembered for the same thread or author.
    val expandedState = remember(threadContentCode, authorCode) { mutableStateOf(false) }

    // Used only as an effect key: a change in the matching pending-comment notices makes the first
    // page be requested again.
    val pendingCommentNotices = mainViewModel.homeNotifications.items.collectAsState().value.filter {
        it.kind == "pending_comments" &&
            (authorCode == null || it.entity.code == authorCode)
    }

    LaunchedEffect(
        threadContentCode,
        authorCode,
        pendingCommentNotices,
        isCurrentPage
    ) {
        // Requests only the first page, and only in queue mode while this page is on top; loadMore
        // false sends no cursor.
        if (threadContentCode == null && isCurrentPage) {
            loadMoreComments(
                visible = isCurrentPage,
                response = reviewResponse,
                loading = loadingReview,
                mainViewModel = mainViewModel,
                reviewState = "pending",
                authorCode = authorCode,
                loadMore = false
            )
        }
    }
    // Captures this composition's response and loading flag; the collector below calls it through
    // rememberUpdatedState, so it always uses the latest values.
    val loadMoreReviewedComments = {
        loadMoreComments(
            visible = isCurrentPage,
            response = reviewResponse,
            loading = loadingReview,
            mainViewModel = mainViewModel,
            reviewState = "pending",
            authorCode = authorCode,
            loadMore = true
        )
    }
    val currentLoadMore = rememberUpdatedState(loadMoreReviewedComments)
    // Blocks auto-loading while a request is running or after a failure; the collector reads the
    // current value on each snapshot.
    val canAutoLoad = rememberUpdatedState(!loadingReview && !mainViewModel.reviewRequestFailed)
    // Restarts whenever the next cursor changes, which gives each cursor a fresh requested flag
    // and so at most one automatic request per page.
    LaunchedEffect(threadContentCode, "pending", reviewResponse?.nextCursor, isCurrentPage) {
        if (threadContentCode == null && isCurrentPage && reviewResponse?.nextCursor != null) {
            var requested = false
            // True when the last visible index is the final one; for example, with 20 items and
            // item 19 visible it is true. An empty list compares null with -1 and stays false, and
            // distinctUntilChanged only passes changes.
            snapshotFlow {
                val layoutInfo = reviewListState.layoutInfo
                canAutoLoad.value &&
                    layoutInfo.visibleItemsInfo.lastOrNull()?.index == layoutInfo.totalItemsCount - 1
            }.distinctUntilChanged().collect { atEnd ->
                if (atEnd && !requested) {
                    requested = true
                    currentLoadMore.value()
                }
            }
        }
    }
    ScreenWithGradientHeader(
        FcSpacing.loose,
        header = {
            Text(stringResource(R.string.unread_comments_title))
        }
    ) { topPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = topPadding)
        ) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // Falls back to an empty ContentListResponse when no list is stored. Ownership
                // compares the thread item's author with the viewer.
                LazyColumn(
                    state = reviewListState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = FcSpacing.tight),
                    verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
                    content = UnreadCommentsListBuilder(
                        presentation = page,
                        comments = comments,
                        response = reviewResponse ?: ContentListResponse(),
                        isOwner = mainViewModel.showUnreadCommentItem?.userCode == mainViewModel.observableUser.userCode,
                        isModerator = false,
                        viewModel = mainViewModel,
                        contentCode = threadContentCode.orEmpty(),
                        // The thread a thread error's Retry asks again for, or the author whose
                        // review queue this is.
                        sourceTag = threadContentCode ?: authorCode.orEmpty(),
                        showActionsRow = true,
                        itemStates = itemStates,
                        scrollViewport = reviewScrollViewport,
                        headerOffset = 0f,
                        expandedState = expandedState,
                    ),
                )
            }
        }
    }
}

/**
 * One card of the unread comments list: the comment, or ([isReply]) one of the posts it replies to,
 * as a thread post card as wide as the list. A tap opens it.
 */
@Composable
internal fun UnreadCommentCard(
    square: Square,
    isReply: Boolean,
    itemState: UnreadCommentItemState,
    parent: Square,
    viewModel: MainViewModel,
    itemStates: LinkedHashMap<String, UnreadCommentItemState>,
    scrollViewport: VerticalScrollTransitionViewport?,
    headerOffset: Float,
    expandedState: MutableState<Boolean>,
) {
    // Only the square, the reply flag and the view model are used; the available width becomes the
    // card's parentWidth, and replies render in uniform mode.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // A tap opens the post through openContent with its content code.
        ThreadPostCard(
            content = square,
            mainViewModel = viewModel,
            parentWidth = maxWidth,
            uniformComments = isReply,
            onClick = { viewModel.openContent(square.contentCode) }
        )
    }
}

// Requests the first page, or the next page once a cursor is known and nothing is loading.
internal fun loadMoreComments(
    visible: Boolean,
    response: ContentListResponse?,
    loading: Boolean,
    mainViewModel: MainViewModel,
    reviewState: String,
    authorCode: String?,
    loadMore: Boolean
) {
    // Does nothing while the page is not visible.
    if (visible) {
        // A first-page request always goes out, even while loading. A next-page request needs a
        // cursor and no running request. For example, loadMore true, cursor "c" and not loading
        // leads to requestReviewList(state, "c", author, false), and the last argument is true
        // only for first pages.
        if (!loadMore || response?.nextCursor != null && !loading) {
            mainViewModel.requestReviewList(
                reviewState,
                if (loadMore && response != null) response.nextCursor else null,
                authorCode,
                !loadMore
            )
        }
    }
}
