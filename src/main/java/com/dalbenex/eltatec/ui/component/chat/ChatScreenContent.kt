/*
 * Lays out the chat screen in Compose as a full-size box with keepScreenOn applied. Its first
 * layer is a gradient background that also serves as the progressive-backdrop source. Over it sits
 * a column stacking the header, the message and remote-video area and, only when the robot state
 * allows sending, the input bar. ChatScreenContent takes every piece of state and callback through
 * its constructor and only reads or forwards them from invoke(), which has to run inside a
 * composition. The background writes its layout coordinates into topCoordinates, and that state
 * reaches the bottom panel together with bottomCoordinates and touchOffset.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.net.Uri
import android.view.TextureView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.zIndex

import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.common.ProgressiveBackdropState
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.common.progressiveBackdropSource
import com.dalbenex.eltatec.ui.component.common.rememberStaggeredAppearanceReveal
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.keepScreenOn

import okhttp3.MultipartBody

/**
 * 聊天屏幕内容
 */
internal class ChatScreenContent(
    private val style: ChatGradientStyle,
    private val backdropState: ProgressiveBackdropState,
    private val presentation: ChatPresentation,
    private val topCoordinates: MutableState<LayoutCoordinates?>,
    private val bottomCoordinates: MutableState<LayoutCoordinates?>,
    private val touchOffset: MutableState<Offset?>,
    private val fraction: Float,
    private val revealKey: String,
    private val offsetState: State<Float>,
    private val robotState: ChatRobotState,
    private val sendAlpha: State<Float>,
    private val sendOffset: State<Float>,
    private val presentationState: ChatPresentationState,
    private val flag: Boolean,
    private val speechOutput: SystemSpeechOutput,
    private val user: User,
    private val onGroupSelected: (UserGroupResponse) -> Unit,
    private val onIndexSelected: (Int) -> Unit,
    private val firstIndex: Int,
    private val secondIndex: Int,
    private val titleText: String,
    private val onPageChanged: (Int) -> Unit,
    private val mainViewModel: MainViewModel,
    private val context: Context,
    private val focusManager: FocusManager,
    private val counter: MutableIntState,
    private val isPreview: Boolean,
    private val fold: ChatFold,
    private val sizeState: MutableState<IntSize>,
    private val visibleState: MutableState<Boolean>,
    private val participantsState: MutableState<List<RemoteVideoParticipant>>,
    private val anchorCoordinates: MutableState<LayoutCoordinates?>,
    private val listState: LazyListState,
    private val pendingList: ArrayList<Message>,
    private val messages: List<Message>,
    private val chatViewModel: ChatViewModel,
    private val onQuoteClick: (UnifiedContentQuote) -> Unit,
    private val onMessageClick: (Message) -> Unit,
    private val colorScheme: ColorScheme,
    private val followState: ChatBottomFollowState,
    private val scrollState: State<Float>,
    private val textureFactory: (Int, Context) -> TextureView,
    private val collapse: ChatBottomPanelCollapse,
    private val onScrollToEnd: () -> Unit,
    private val layer: GraphicsLayer,
    private val hasPanel: Boolean,
    private val onToggleLeft: (Boolean, Boolean) -> Unit,
    private val showTools: Boolean,
    private val onToggleRight: (Boolean, Boolean) -> Unit,
    private val textureCreator: (Context) -> TextureView,
    private val onPanelToggled: (Boolean) -> Unit,
    private val expandedState: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val textState: MutableState<TextFieldValue>,
    private val isNameValid: (String) -> Boolean,
    private val isMessageValid: (Message) -> Boolean,
    private val isEnabled: Boolean,
    private val onEnabledChanged: (Boolean) -> Unit,
    private val launcher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val draftState: MutableState<String>,
    private val sendImagesNow: (String, List<MultipartBody.Part>, List<String>) -> Boolean,
    private val holdCallMicrophone: (Boolean) -> Unit,
) {
    /**
     * 内部组合逻辑
     */
    @Composable
    operator fun invoke() {
        // 聊天屏幕结构
        Box(
            modifier = Modifier
                .fillMaxSize()
                .keepScreenOn(),
            contentAlignment = Alignment.TopStart
        ) {
            // 背景渐变
            ChatGradientBackground(
                style,
                Modifier
                    .graphicsLayer { ChatLambdaDispatcher(presentation, 2)(this) }
                    .matchParentSize()
                    .onGloballyPositioned { topCoordinates.value = it }
                    .progressiveBackdropSource(backdropState, true)
                    .background(style.baseColor)
            )
            // The header uses these two colors: white for the title and ChatAppearance.secondary
            // for the subtitle.
            val white = Color.White
            val secondary = ChatAppearance.secondary

            // 主垂直布局
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header's top padding moves from a scaled 19.dp / 2 at fraction 0 to
                // FcSpacing.tight at fraction 1. At fraction 0.5 it lies halfway between the two.
                // The fraction is clamped to 0..1, so out-of-range values cannot push the padding
                // past either end. The header itself still receives the raw, unclamped fraction as
                // its progress.
                val headerTopPadding = lerp(
                    (19.dp / 2).scaledDimension(),
                    FcSpacing.tight,
                    fraction.coerceIn(0f, 1f)
                )
                // 聊天屏幕内部之一
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides 0.dp
                ) {
                    // The enclosing provider sets LocalMinimumInteractiveComponentSize to 0.dp.
                    // Because of this, Material 3 controls in the header keep their own measured
                    // size and are not padded out to the default minimum touch target. The
                    // provider's scope ends with the header, so the list and the input bar below
                    // keep the default minimum size.
                    ChatHeader(
                        progress = fraction,
                        inset = headerTopPadding,
                        presentationState = presentationState,
                        isExpanded = flag,
                        output = speechOutput,
                        currentUser = user,
                        presentation = presentation,
                        mainViewModel = mainViewModel,
                        focusManager = focusManager,
                        onGroupSelected = onGroupSelected,
                        onPageSelected = onIndexSelected,
                        pageIndex = firstIndex,
                        titleColor = white,
                        titleIndex = secondIndex,
                        subtitleColor = secondary,
                        title = titleText,
                        onMenuItemSelected = onPageChanged,
                        context = context
                    )
                }
                // The reveal state is keyed by revealKey and goes only to the list area. revealKey
                // itself also reaches the bottom panel separately.
                val revealState = rememberStaggeredAppearanceReveal(key = revealKey)
                // The counter goes from 0 to 1 only when a composition finds it at zero. Any later
                // composition that sees a non-zero value leaves it unchanged, so this block never
                // raises it past 1.
                if (counter.intValue == 0) {
                    counter.intValue++
                }
                // weight(1f) gives the list all the height left between the header and the input
                // bar. offsetState is read in the layer block, so changes to it move the list
                // without recomposing it. Input here is blocked on the Page stage or while
                // presentation.isInputLocked() is true.
                BoxWithConstraints(propagateMinConstraints = false,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .graphicsLayer { translationY = offsetState.value }
                        .blockChatInput(presentation.stage == ChatPresentation.Stage.Page || presentation.isInputLocked())
                ) {
                    // ChatRemoteVideoBoxContent is built from the screen's state and then invoked
                    // with this BoxWithConstraints scope. That way it can read the constraints of
                    // the space that weight(1f) leaves for the list. The same listState,
                    // followState and scrollState go into it, so scrolling and follow behaviour
                    // are driven from here rather than from the input bar.
                    ChatRemoteVideoBoxContent(
                        isPreview,
                        fold,
                        sizeState,
                        revealKey,
                        visibleState,
                        participantsState,
                        anchorCoordinates,
                        listState,
                        pendingList,
                        presentation,
                        revealState,
                        messages,
                        chatViewModel,
                        user,
                        presentationState,
                        onQuoteClick,
                        context,
                        onMessageClick,
                        onIndexSelected,
                        mainViewModel,
                        colorScheme,
                        followState,
                        scrollState,
                        textureFactory
                    )(this)
                }
                // When canSendMessages is false, the input bar is left out of the composition
                // entirely. The weighted list area above then takes the whole height below the
                // header.
                val canSendMessages = robotState.canSendMessages
                if (canSendMessages) {
                    // imePadding lifts the input bar above the on-screen keyboard, and zIndex 2f
                    // draws it over its siblings. The bar blocks input under a stricter rule than
                    // the list does. The list is blocked only on the Page stage or while input is
                    // locked. The bar is blocked on every stage except Complete, and also while
                    // input is locked. For example, on the Page stage both are blocked, while on
                    // Complete with input unlocked both accept input.
                    BoxWithConstraints(
                        modifier = Modifier
                            .imePadding()
                            .fillMaxWidth()
                            .zIndex(2f)
                            .graphicsLayer {
                                // Both values are read inside the layer block, so animating them
                                // only redraws the input bar and does not recompose
                                // ChatScreenBottomPanelContent.
                                alpha = sendAlpha.value
                                translationY = sendOffset.value
                            }
                            .blockChatInput(presentation.stage != ChatPresentation.Stage.Complete || presentation.isInputLocked()),
                        contentAlignment = Alignment.BottomCenter,
                        propagateMinConstraints = false
                    ) {
                        // The bottom panel is invoked with this BoxWithConstraints scope, and its
                        // content is aligned to BottomCenter. It receives topCoordinates, which
                        // the gradient background fills in, together with bottomCoordinates and
                        // touchOffset. It also gets the picker launcher, draftState and
                        // sendImagesNow, so choosing and sending images starts from inside this
                        // panel.
                        ChatScreenBottomPanelContent(
                            mainViewModel,
                            collapse,
                            onScrollToEnd,
                            layer,
                            touchOffset,
                            bottomCoordinates,
                            topCoordinates,
                            focusManager,
                            onQuoteClick,
                            robotState,
                            presentationState,
                            hasPanel,
                            onToggleLeft,
                            showTools,
                            onToggleRight,
                            chatViewModel,
                            textureCreator,
                            style,
                            onPanelToggled,
                            expandedState,
                            focusRequester,
                            textState,
                            isNameValid,
                            isMessageValid,
                            isEnabled,
                            onEnabledChanged,
                            revealKey,
                            presentation,
                            launcher,
                            draftState,
                            sendImagesNow,
                            holdCallMicrophone,
                        )(this)
                    }
                }
            }
        }
    }
}
