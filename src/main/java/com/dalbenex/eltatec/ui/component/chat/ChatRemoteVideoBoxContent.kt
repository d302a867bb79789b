/*
 * Lays out the chat message list beneath a grid of remote video tiles, sizing the grid from the
 * participant count and available width. The computed preview height becomes an animated top
 * padding on the scroll container. The list slides down while video shows and back up when video
 * hides or the fold is unfolded. The list itself is built by ChatListColumnContent, with most
 * constructor values passed straight through. The container's coordinates and size state go to a
 * layout tracker, and presses go to a pointer handler. The grid box is drawn over the list at z
 * index 2.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.view.TextureView
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.ScrollTransitionContainer
import com.dalbenex.eltatec.ui.component.common.rememberVerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

/**
 * 메시지 리스트 위에 붙는 원격 화상 미리보기 레이아웃입니다.
 * 미리보기 높이만큼 리스트 상단을 내리고, 참여자 수에 따라 1열/2열/3열 그리드로 배치합니다.
 */
internal class ChatRemoteVideoBoxContent(
    private val showRemoteVideo: Boolean,
    private val fold: ChatFold,
    private val surfaceSize: MutableState<IntSize>,
    private val pointerKey: String,
    private val pressedState: MutableState<Boolean>,
    private val remoteParticipants: MutableState<List<RemoteVideoParticipant>>,
    private val containerCoordinates: MutableState<LayoutCoordinates?>,
    private val listState: LazyListState,
    private val messageRows: ArrayList<Message>,
    private val presentation: ChatPresentation,
    private val showsHeader: Boolean,
    private val messages: List<Message>,
    private val viewModel: ChatViewModel,
    private val currentUser: User,
    private val presentationState: ChatPresentationState,
    private val onQuoteClick: (UnifiedContentQuote) -> Unit,
    private val context: Context,
    private val onMessageClick: (Message) -> Unit,
    private val onIndexChange: (Int) -> Unit,
    private val mainViewModel: MainViewModel,
    private val colorScheme: ColorScheme,
    private val followState: ChatBottomFollowState,
    private val alphaState: State<Float>,
    private val createTextureView: (Int, Context) -> TextureView
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The preview box is padded by the tight spacing on every side, so both horizontal sides
        // are removed before the width is split into tiles.
        val availableWidth = boxScope.maxWidth - FcSpacing.tight * 2
        val contentWidth = availableWidth.coerceAtLeast(0.dp)
        val participantCount = remoteParticipants.value.size
        // One participant gets a single column, two to four get two, and five or more get three.
        // Zero participants also maps to one column but yields no rows.
        val columns = if (participantCount <= 1) 1 else if (participantCount <= 4) 2 else 3
        // Ceiling division, e.g. 5 participants in 3 columns gives (5 + 2) / 3 = 2 rows.
        val rowCount = if (remoteParticipants.value.isEmpty()) 0 else (remoteParticipants.value.size + columns - 1) / columns
        // The content width minus the card-radius gaps between columns is split evenly. For
        // example, if the width were 300 dp with a 12 dp gap and 2 columns, each tile would be
        // (300 - 12) / 2 = 144 dp.
        val tileWidth = if (rowCount == 0) 0.dp else (contentWidth - FcRadii.card * (columns - 1)) / columns
        // 타일은 정사각형이므로 행 높이는 타일 너비와 같습니다.
        val gridHeight = if (rowCount == 0) 0.dp else tileWidth * rowCount + FcRadii.card * (rowCount - 1)
        // Adds the tight padding above and below the grid to match the box padding applied later.
        // It stays zero when nobody is connected, so the list keeps its full height.
        val previewHeight = if (rowCount == 0) 0.dp else gridHeight + FcSpacing.tight * 2
        // The inset applies only while remote video is shown and the fold is not unfolded;
        // otherwise the list animates back to the top.
        val targetTopInset = if (showRemoteVideo && !fold.unfolded) previewHeight else 0.dp
        // A medium-movement spring smooths inset jumps, e.g. when a participant joins and the row
        // count grows.
        val animatedTopInset by animateDpAsState(
            targetValue = targetTopInset,
            animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium),
            label = "chatRemoteVideoInset"
        )
        // One viewport is remembered and given to both the container and the list content, so they
        // share the same scroll transition state.
        val viewport = rememberVerticalScrollTransitionViewport()
        // Modifier order matters. The top inset comes before the layout tracker, so the tracked
        // coordinates describe the area below the preview, while horizontal padding and the touch
        // handler come after it. The wrapper lambda discards any result of the tracker call.
        // pointerInput restarts its handler whenever pointerKey changes.
        ScrollTransitionContainer(viewport = viewport, modifier = Modifier
                .fillMaxSize()
                .padding(top = animatedTopInset)
                .onGloballyPositioned(remember(surfaceSize) { LayoutBoundsTracker(containerCoordinates, surfaceSize, 1) }.let { tracker -> { coordinates: LayoutCoordinates -> tracker(coordinates); Unit } }).padding(horizontal = FcSpacing.loose).pointerInput(pointerKey, remember(pressedState) { MessageListTouchHandler(pressedState) }), contentPadding = PaddingValues(top = FcSpacing.loose * 2, bottom = FcSpacing.loose * 2), topInset = FcSpacing.loose, bottomInset = FcSpacing.loose) { scrollModifier, scrollPadding -> ChatListColumnContent(context, listState, colorScheme, containerCoordinates, currentUser, followState, fold, presentation, presentationState, viewModel, viewport, mainViewModel, pointerKey, messageRows, messages, onQuoteClick, onMessageClick, onIndexChange, showsHeader)(scrollModifier, scrollPadding) }
        // No preview is drawn while unfolded, matching the zero inset above.
        if (!fold.unfolded) {
            // The alpha threshold keeps the box composed while it fades out after showRemoteVideo
            // turns false, and drops it once it is practically invisible.
            if (showRemoteVideo || alphaState.value > 0.001f) {
                // The box is pinned to the top with exactly the height reserved by the inset, and
                // clipping keeps tiles inside it. The layer block is delegated to ChatComposeBlock
                // with the fold and alpha state, and z index 2 draws the box above the list.
                val boxModifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }.height(previewHeight).padding(FcSpacing.tight).clipToBounds().graphicsLayer { ChatComposeBlock(fold, alphaState, 8)(this) }.blockChatInput(fold.active).zIndex(2f)
                Box(modifier = boxModifier, contentAlignment = Alignment.TopStart) {
                    // The grid fills the padded width, which matches the contentWidth used for
                    // tile sizing above.
                    RemoteVideoGrid(remoteParticipants.value, createTextureView, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
