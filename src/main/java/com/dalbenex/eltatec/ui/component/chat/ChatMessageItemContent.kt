/*
 * Renders one row of the chat history list: a sender header (name and relative time) when the
 * sender changes, an optional preview of quoted content, then a body chosen by message type (image
 * thumbnail, dynamic-layout card, voice player, or text that either folds or plays an arrival
 * animation). The class carries the shared lists, view models, fold and scroll state and
 * callbacks, and Content is invoked per index from a lazy list item scope. For a newly arrived
 * message, Content reads its arrival role from the chat view model, runs a scroll animation, waits
 * 720 ms and then clears the arrival entry. The file-level helper turns a message's reference
 * fields into the quote preview state.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.icu.text.BreakIterator
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.MessageType
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.UnifiedContentReferenceState
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.FcMessage
import com.dalbenex.eltatec.data.model.websocket.UnifiedContentReferencePayload
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.rememberRelativeTimeText
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.cardShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.utils.H3Location
import kotlinx.coroutines.delay

/**
 * items, visibleMessages and itemList are read with the same index, so the caller must keep them
 * aligned: the row comes from items, the previous sender from visibleMessages, and the stagger
 * offset from itemList.size.
 */
internal class ChatMessageItemContent(
    private val items: List<Message>,
    private val conversationKey: String,
    private val presentation: ChatPresentation,
    private val fold: ChatFold,
    private val historyViewport: VerticalScrollTransitionViewport,
    private val historyRevealed: Boolean,
    private val itemList: List<Message>,
    private val chatViewModel: ChatViewModel,
    private val state: LazyListState,
    private val visibleMessages: List<Message>,
    private val user: User,
    private val startChat: ChatPresentationState,
    private val onUnifiedContentQuoteClick: (UnifiedContentQuote) -> Unit,
    private val context: Context,
    private val imageMessageDetailUpdate: (Message) -> Unit,
    private val openBottomSheetOnclick: (Int) -> Unit,
    private val mainViewModel: MainViewModel,
    private val originalColors: ColorScheme,
    private val bottomFollow: ChatBottomFollowState,
    private val chatHistoryCoordinates: MutableState<LayoutCoordinates?>
) {
    @Composable
    fun Content(itemScope: LazyItemScope, index: Int) {
        // index must be within items; there is no bounds guard here.
        val item = items[index]
        val message = item.message
        // Trimmed code, or empty when the message or its code is null; this string keys the
        // arrival map and the effect below.
        val messageCode = message?.messageCode?.trim().orEmpty()
        // The role is read once per key set, so it stays non-null in this row after
        // removeMessageArrival drops the map entry, until the conversation, code or temp flag
        // changes.
        val arrivalRole = remember(conversationKey, messageCode, item.isTemp) {
            chatViewModel.messageArrivals[messageCode]
        }
        // Arrival motion runs only off the Page stage, while input is unlocked, and when
        // fold.hasOtherKey is false for this row's key.
        val allowArrivalMotion = presentation.stage != ChatPresentation.Stage.Page &&
            !presentation.isInputLocked() &&
            !fold.hasOtherKey(item.stableKey)
        // Restarts whenever any key changes; if it is cancelled during the delay, the arrival
        // entry is not removed.
        LaunchedEffect(conversationKey, messageCode, arrivalRole, allowArrivalMotion) {
            if (arrivalRole != null && allowArrivalMotion) {
                // Animates to the list's current first visible index and offset, i.e. the position
                // it already holds.
                state.animateScrollToItem(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset)
                delay(720L)
                chatViewModel.removeMessageArrival(messageCode)
            }
        }
        // The stagger position counts only the last 12 entries of itemList: with 20 entries the
        // base is 8, so index 10 gets 2 and index 5 is clamped to 0.
        val itemModifier = with(itemScope) {
            Modifier
                .fillMaxWidth()
                .graphicsLayer { FoldAlphaLayer(fold, item)(this) }
                .blockChatInput(fold.hasOtherKey(item.stableKey))
                .verticalScrollEdgeTransition(historyViewport)
                .staggeredAppearance(
                    historyRevealed,
                    (index - (itemList.size - 12).coerceAtLeast(0)).coerceAtLeast(0),
                )
                .animateItem(
                    FcMotion.tweenSpecWithDefaults(),
                    FcMotion.springSpecWithDefaults(),
                    snap()
                )
        }
            .animateContentSize(FcMotion.springSpecWithDefaults())

        Column(
            modifier = itemModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            if (message != null) {
                // True when this sender matches the previous visible message's sender, which hides
                // the header for consecutive messages; row 0 always shows it.
                val lastMessage =
                    if (index == 0) false else message.userCode == visibleMessages[index - 1].message?.userCode

                if (!lastMessage) {
                    // Own messages use the current user's nickname, group chats (type 1) use the
                    // last group member whose userCode matches (empty string if none), and any
                    // other chat uses the contact's nickname.
                    val nickname = when {
                        message.userCode == user.userCode -> user.nickname
                        startChat.type == 1 -> startChat.group?.users.orEmpty().fold("") { current, value ->
                            if (message.userCode == value.userCode) value.nickname else current
                        }

                        else -> startChat.contactUser.nickname
                    }
                    val relativeTime = rememberRelativeTimeText(message.sentTime)

                    Row(
                        modifier = Modifier
                            .padding(vertical = FcSpacing.tight)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = nickname ?: "",
                            color = Color.White.copy(alpha = 0.5f),
                            fontWeight = FcFontWeight.medium,
                            style = MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.Left,
                        )

                        Spacer(Modifier.width(10.dp))

                        Text(
                            text = relativeTime,
                            color = Color.White.copy(alpha = 0.5f),
                            fontWeight = FcFontWeight.medium,
                            style = MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.Left,
                        )
                    }
                }
            }

            // A preview appears only when the helper returns a state, which requires referenceType
            // "content"; an Unavailable state is still passed to the preview.
            message?.let { currentMessage ->
                val referenceState = unifiedContentQuoteState(currentMessage)
                referenceState?.let {
                    UnifiedContentQuotePreview(
                        referenceState = it,
                        modifier = Modifier.padding(horizontal = FcSpacing.tight, vertical = 0.dp),
                        onClick = { quote -> onUnifiedContentQuoteClick(quote) }
                    )
                }
            }

            // Message types not listed here get no body, only the header and quote.
            when (item.type) {
                MessageType.IMAGE -> {
                    Surface(
                        modifier = Modifier
                            .padding(vertical = 5.dp)
                            .width(85.dp)
                            .height(60.dp)
                            .shadowBehind(ChatAppearance.contentShadow, cardShape)
                            .clip(cardShape),
                        color = Color.Transparent,
                    ) {
                        ChatImageContent(
                            context = context,
                            message = item,
                            onMessage = imageMessageDetailUpdate,
                            onIndex = openBottomSheetOnclick
                        ).Content()
                    }
                }

                MessageType.DYNAMICLAYOUT -> {

                    // Parsed from JSON on every recomposition of this branch, not remembered.
                    val layout = Gson().fromJson(item.content, DynamicLayout::class.java)

                    // Paired with a null indication below, clicks on the card show no ripple.
                    val interactionSource = remember { MutableInteractionSource() }

                    Surface(
                        modifier = Modifier
                            .padding(vertical = 5.dp)
                            .width(85.dp)
                            .height(60.dp)
                            .shadowBehind(ChatAppearance.contentShadow, cardShape)
                            .clip(cardShape)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                            ) {
                                // A new action object is built and invoked right away on each
                                // click.
                                DynamicLayoutOpenAction(item, mainViewModel)()
                            },
                        color = Color.Transparent,
                    ) {
                        DynamicLayoutPreview(originalColors, layout)()
                    }
                }

                MessageType.VOICE -> {
                    // Parsed once per content string; when parsing yields null, nothing is drawn.
                    val voice = remember(item.content) {
                        ChatVoice.fromJson(item.content)
                    }
                    val voiceMessageCode = item.message?.messageCode?.trim().orEmpty()
                    voice?.let {
                        // Playing a message by hand removes every queued autoplay entry with the
                        // same code.
                        ChatVoiceMessage(messageCode = voiceMessageCode, voice = it) {
                            // A message played by hand no longer waits for autoplay.
                            chatViewModel.voiceAutoplay.queue.removeAll { it.messageCode == voiceMessageCode }
                        }
                    }
                }

                MessageType.TEXT -> {
                    val textColor = item.color.takeIf { it != Color.Unspecified } ?: Color.White
                    // Counts user-perceived characters (grapheme clusters), not chars, and stops
                    // as soon as the count passes 64: text of 64 clusters gives count 64 and no
                    // fold, while 65 clusters gives 65 and folds. An emoji with a skin-tone
                    // modifier counts as one.
                    val shouldFold = remember(item.content) {
                        val iterator = BreakIterator.getCharacterInstance().apply {
                            setText(item.content)
                            first()
                        }
                        var count = 0
                        while (count <= 64 && iterator.next() != BreakIterator.DONE) {
                            count++
                        }
                        count > 64
                    }
                    if (shouldFold) {
                        FoldableChatText(
                            text = item.content,
                            color = textColor,
                            fold = fold,
                            messageKey = item.stableKey
                        ) {
                            // Bottom following is turned off before the fold toggle, so the tap
                            // that expands or collapses the text does not leave the list following
                            // the bottom.
                            bottomFollow.followsBottom = false
                            fold.toggleRequestedKey(item.stableKey)
                        }
                    } else {
                        // Short text gets the arrival role and the history coordinates, which stay
                        // null until the history container has been laid out.
                        ChatArrivalText(
                            message = item,
                            color = textColor,
                            arrival = arrivalRole,
                            coordinates = chatHistoryCoordinates.value,
                            active = allowArrivalMotion
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns null for any reference type other than "content" (no preview), Unavailable when the
 * payload is unusable, and Available otherwise.
 */
private fun unifiedContentQuoteState(message: FcMessage): UnifiedContentReferenceState? {
    if (message.referenceType != "content") return null
    // Malformed JSON is caught and a null result (e.g. a null payload string, which Gson maps to
    // null) also ends in Unavailable.
    val payload = runCatching {
        Gson().fromJson(message.referencePayload, UnifiedContentReferencePayload::class.java)
    }.getOrNull() ?: return UnifiedContentReferenceState.Unavailable
    // Blank strings are folded into null so the single check below rejects both missing and blank
    // fields.
    val contentCode = payload.contentCode?.takeIf { it.isNotBlank() }
    // Only "text" and "dynamic_layout" are accepted; any other body type makes the reference
    // Unavailable.
    val bodyType = payload.bodyType?.takeIf { it == "text" || it == "dynamic_layout" }
    val createTime = payload.createTime?.takeIf { it.isNotBlank() }
    val contentUserCode = payload.contentUserCode?.takeIf { it.isNotBlank() }
    // This status makes the reference Unavailable even when every field is present.
    if (payload.referenceStatus == "legacy_mapping_missing") return UnifiedContentReferenceState.Unavailable
    val referenceId = message.referenceId
    // The payload must point at the same content as the message: referenceId "A1" with contentCode
    // "B2" is Unavailable, as is any missing field. Codes are compared untrimmed.
    if (referenceId.isNullOrBlank() || contentCode == null || contentCode != referenceId ||
        bodyType == null || createTime == null || contentUserCode == null
    ) {
        return UnifiedContentReferenceState.Unavailable
    }
    // Quote text comes from the message itself, not the payload, and the two H3 cells are passed
    // through H3Location before use.
    return UnifiedContentReferenceState.Available(
        UnifiedContentQuote(
            contentCode = contentCode,
            bodyType = bodyType,
            textContent = message.referenceTextContent,
            h3Cell = H3Location.normalizeCell(payload.h3Cell),
            h3DisplayCell = H3Location.asResolution15Cell(payload.h3DisplayCell),
            createTime = createTime,
            contentUserCode = contentUserCode
        )
    )
}
