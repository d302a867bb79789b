package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.typography

/** Builds the unread comments list content. */
class UnreadCommentsListBuilder(
    val presentation: CommentPagePresentation,
    val comments: List<Square>,
    val response: ContentListResponse,
    val isOwner: Boolean,
    val isModerator: Boolean,
    val viewModel: MainViewModel,
    val contentCode: String,
    val sourceTag: String,
    val showActionsRow: Boolean,
    val itemStates: LinkedHashMap<String, UnreadCommentItemState>,
    val scrollViewport: VerticalScrollTransitionViewport?,
    val headerOffset: Float,
    val expandedState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        with(listScope) {
            // Loading text appears only while there are no comments yet, so a reload keeps
            // existing comments on screen.
            if (presentation.loading && comments.isEmpty()) {
                item { UnreadCommentsStateText("Loading...") }
            }
            // This banner sits above the list rather than replacing it; retry re-runs the unread
            // review.
            if (presentation.reviewFailed) {
                item {
                    UnreadCommentsStateText(
                        text = "Some track replies could not be loaded.",
                        color = FcColors.danger,
                        actionLabel = "Retry",
                        onAction = {
                            loadMoreComments(true, response, false, viewModel, "pending", sourceTag, response.nextCursor != null)
                        },
                    )
                }
            }
            // A thread error replaces the comment list and the empty text; the load-more row is
            // still added after it.
            presentation.threadError?.let { error ->
                item {
                    UnreadCommentsStateText(
                        text = error,
                        color = FcColors.danger,
                        actionLabel = "Retry",
                        onAction = { viewModel.reopenThread(sourceTag) },
                    )
                }
            } ?: run {
                comments.forEach { comment ->
                    // The comment itself first, then its distinct parent/track nodes.
                    val trackNodes = (comment.squareParentNodeList + listOfNotNull(comment.pertainToTextContent))
                        .filter { it.contentCode.isNotBlank() && it.contentCode != comment.contentCode }
                        .distinctBy { it.contentCode }
                    // The comment is always at index 0; every later node renders as a reply.
                    val displayNodes = listOf(comment) + trackNodes
                    // Keys pair the comment's code with the node's, so a parent shared by two
                    // comments gets a separate row under each.
                    itemsIndexed(
                        displayNodes,
                        key = { _, node -> "${comment.contentCode}:${node.contentCode}" },
                    ) { index, node ->
                        Box(
                            Modifier
                                .padding(
                                    top = if (index == 0) FcSpacing.micro else 1.dp,
                                    bottom = if (index == displayNodes.lastIndex) FcSpacing.micro else 1.dp,
                                )
                                .graphicsLayer {
                                    // Without a viewport the fraction is 1. Example: top 0,
                                    // bandThickness 100, headerOffset 20 gives band 80, overlap
                                    // 60, fraction 0.25. The floor of 1 on band keeps the division
                                    // finite.
                                    val transitionFraction = scrollViewport?.let {
                                        val topCompose = with(density) { it.boundsInRoot.top - headerOffset }
                                        val bandHeight =
                                            (with(density) { it.topInsetPx } - headerOffset).coerceAtLeast(1f)
                                        val overlap =
                                            (topCompose + with(density) { it.topInsetPx } - headerOffset).coerceIn(
                                                0f,
                                                bandHeight,
                                            )
                                        (1f - (overlap / bandHeight)).coerceIn(0f, 1f)
                                    } ?: 1f
                                    // Fraction 0 means hidden, 26.dp lower and 96% size; fraction
                                    // 1 means unchanged. At 0.25 the card is 19.5.dp lower and 97%
                                    // size.
                                    alpha = transitionFraction
                                    translationY = (1f - transitionFraction) * 26.dp.toPx()
                                    scaleX = 0.96f + (0.04f * transitionFraction)
                                    scaleY = 0.96f + (0.04f * transitionFraction)
                                },
                        ) {
                            UnreadCommentCard(
                                square = node,
                                isReply = index > 0,
                                itemState = itemStates.getOrPut(node.contentCode) { UnreadCommentItemState() },
                                parent = comment,
                                viewModel = viewModel,
                                itemStates = itemStates,
                                scrollViewport = scrollViewport,
                                headerOffset = headerOffset,
                                expandedState = expandedState,
                            )
                        }
                    }
                    // The actions row is its own list item, after the comment's cards.
                    if (showActionsRow) {
                        item(key = "${comment.contentCode}:actions") {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(horizontal = FcSpacing.tight, vertical = FcSpacing.micro),
                                    color = FcColors.subtle,
                                )
                                // The comment's review actions; once it is reviewed the review queue
                                // (no thread open) asks for its first page again, so it leaves the
                                // pending list.
                                ThreadReviewActions(comment, viewModel) {
                                    if (contentCode.isEmpty()) {
                                        loadMoreComments(true, response, false, viewModel, "pending", sourceTag, false)
                                    }
                                }
                            }
                        }
                    }
                    // Every comment group ends with its own keyed spacer.
                    item(key = "${comment.contentCode}:spacing") {
                        Spacer(Modifier.height(4.dp))
                    }
                }
                // The empty text follows the presentation flag, not comments.isEmpty().
                if (presentation.empty) {
                    item { UnreadCommentsStateText("No track replies found.") }
                }
            }
            if (presentation.hasMore) {
                item(key = "load-more") {
                    // Disabled while a review is pending, with "Loading more replies..." as its label.
                    TextButton(
                        onClick = {
                            loadMoreComments(true, response, presentation.loading, viewModel, "pending", sourceTag, true)
                        },
                        enabled = !presentation.loading && presentation.hasMore,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = FcSpacing.tight),
                    ) {
                        Text(
                            text = when {
                                presentation.loading -> "Loading more replies..."
                                presentation.hasMore -> "Load more"
                                else -> "No more replies"
                            },
                            color = FcColors.contentText,
                            style = typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}
