/*
 * Renders one feed card's body from a grid content response. With no dynamic layout it shows a
 * plain text label; otherwise it hands the layout and the card's callbacks to TravelingLayoutSlot
 * in the feed role. The class holds all inputs, and invoke runs inside a column scope during
 * composition. textState serves as a shared play URL: the slot reads it, writes it through
 * updatePlayUrl, and both channel and open-post clicks reset it to an empty string.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.common.TravelingCardRole
import com.dalbenex.eltatec.ui.component.common.TravelingLayoutParameters
import com.dalbenex.eltatec.ui.component.common.TravelingLayoutSlot
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.eltatec.ui.component.main.screen.SquarePlainText
import com.eltatec.ui.component.main.screen.buildSquareLabel

internal class DynamicLayoutCardContent(
    private val response: GridContentResponse,
    private val width: Float,
    private val height: Float,
    private val action: (gameCode: String, idStr: String, contentType: String, content: String) -> Unit,
    private val searchUserClick: (nickName: String) -> Unit,
    private val page: Int,
    private val clickHandler: () -> Unit,
    private val heightState: MutableState<Float>,
    private val pageState: State<Int>,
    private val textState: MutableState<String>,
    private val showHeight: Boolean,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val dynamicLayout = response.squareContent.dynamicLayout
        if (dynamicLayout == null) {
            val displayText = buildSquareLabel(
                response.squareContent.textContent,
                response.squareContent.contentTime,
                response.squareContent.h3Cell,
            )
            // True only when bodyType is exactly "voice" and textContent holds a non-blank string,
            // so a voice item with null or whitespace-only text is shown as plain text.
            val isVoiceContent =
                response.squareContent.bodyType == "voice" &&
                    !response.squareContent.textContent.isNullOrBlank()
            SquarePlainText(displayText, isVoiceContent)
        } else {
            // Parameters from this instance are passed through unchanged; page and currentPage
            // both receive the same page value.
            TravelingLayoutSlot(
                contentCode = response.squareContent.contentCode,
                role = TravelingCardRole.FEED,
                parameters = TravelingLayoutParameters(
                    layout = dynamicLayout,
                    width = width,
                    height = height,
                    squarePostId = response.squareContent.id,
                    squareChannelOnclick = remember(action) {
                        { gameCode: String, idStr: String, contentType: String, content: String ->
                            action(gameCode, idStr, contentType, content)
                            // Clearing runs only after action has returned, so if action throws,
                            // the play URL stays set.
                            textState.value = ""
                        }
                    },
                    searchUserClick = searchUserClick,
                    openSquarePost = { squareId: Int -> viewModel.openUnifiedContent(squareId); textState.value = "" },
                    nickname = response.squareContent.sysUserDto.nickname,
                    page = page,
                    currentPage = page,
                    playUrl = textState.value,
                    updatePlayUrl = remember { { value: String -> textState.value = value } },
                    onContentTap = clickHandler,

                    onNaturalHeightChange = remember(heightState) { { value: Float -> heightState.value = value } },
                    cachedNaturalHeight = (if (showHeight) response.height else null),
                    playbackPageState = pageState,
                ),
            )
        }
    }
}
