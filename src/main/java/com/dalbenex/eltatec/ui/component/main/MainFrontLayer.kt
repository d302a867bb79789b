/*
 * Draws the main screen's front layer as a callable composable object, stacking a background, the
 * create screen, the activity panel and a drag handle in one Box. The layer is inset horizontally
 * and the handle tinted by rawProgress, the inverse of progress. On tab 1 a local userChatExpanded
 * flag picks between the day-tinted gradient home view and the create screen. That flag is handed
 * to the panel content so the panel can switch between the two. Query, sheet visibility and
 * temporary sheet are caller-owned mutable holders that child callbacks write back into.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Surface
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.chat.ChatGradientBackground
import com.dalbenex.eltatec.ui.component.chat.blockChatInput
import com.dalbenex.eltatec.ui.component.chat.styleForIndex
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.main.navigation.TemporarySheet
import com.eltatec.ui.component.main.screen.CreateScreen
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.pillShape

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/**
 * Every input is a constructor field so the body reads them directly; the MutableState fields let
 * children write state the caller observes.
 */
internal class MainFrontLayer(
    private val progress: Float,
    private val selectedTab: Int,
    private val activity: MainActivity,
    private val layout: DynamicLayout,
    private val headerHeight: Dp,
    private val footerHeight: Dp,
    private val channels: List<Channel>,
    private val saveableStateHolder: SaveableStateHolder,
    private val query: MutableState<String>,
    private val sheetVisible: MutableState<Boolean>,
    private val temporarySheet: MutableState<TemporarySheet>,
    private val isCreateEnabled: MutableState<Boolean>,
    private val isFullScreen: Boolean,
    private val isSheetExpanded: Boolean,
    private val sheetState: SheetState,
    private val user: User,
    private val listState: LazyListState,
    private val context: Context,
    private val ownerActivity: MainActivity,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val searchActive: MutableState<Boolean>
) {
    /**
     * As an operator invoke, an instance is rendered by calling it, e.g. MainFrontLayer(...)().
     */
    @Composable
    operator fun invoke() {
        // Clamped inverse of progress: progress 0.3 gives 0.7, progress 1.4 gives -0.4 and clamps
        // to 0, progress -0.2 clamps to 1.
        val rawProgress = (1f - progress).coerceIn(0f, 1f)
        
        // Plain remember, not rememberSaveable, so the flag resets if this layer leaves
        // composition or the activity is recreated.
        val userChatExpanded = remember { mutableStateOf(false) }
        // True only on tab 1 with the chat collapsed; it drives both the zero inset and the
        // gradient branch.
        val isActivityHomeShowing = selectedTab == 1 && !userChatExpanded.value
        // Collapse the expanded user chat when leaving the activity tab.
        LaunchedEffect(selectedTab) {
            // Also runs on first composition; the reset happens after composition, so the frame
            // that switches tabs still sees the old flag.
            if (selectedTab != 1) userChatExpanded.value = false
        }

        // Home view goes edge to edge; otherwise the inset scales, e.g. rawProgress 0.5 gives half
        // of drawerCollapsedContentInset on each side. The padding wraps every child, the handle
        // included.
        val layerModifier = Modifier
            .fillMaxSize()
            .padding(horizontal = if (isActivityHomeShowing) 0.dp else FcSpacing.drawerCollapsedContentInset * rawProgress, vertical = 0.dp)

        // Children paint in order, so later ones sit on top: gradient, create screen, panel,
        // handle.
        Box(modifier = layerModifier, contentAlignment = Alignment.TopStart) {
            if (isActivityHomeShowing) {
                // The day of year is read once while this branch stays composed, so the style does
                // not change at midnight until the branch is left and re-entered.
                val gradientStyle = remember { styleForIndex(LocalDate.now().dayOfYear) }
                ChatGradientBackground(
                    style = gradientStyle,
                    modifier = Modifier
                        .matchParentSize()
                        .background(gradientStyle.baseColor)
                )
            }

            // Exact complement of isActivityHomeShowing: every other tab, or tab 1 with the chat
            // expanded.
            if (selectedTab != 1 || userChatExpanded.value) {
                Box(modifier = Modifier.fillMaxSize().blockChatInput(selectedTab == 1), contentAlignment = Alignment.TopStart) {
                    // Query text goes in as channelCode and comes back through onAction. Each
                    // sheet change builds a new SheetSelectionHandler with index 0.
                    CreateScreen(
                        dynamicLayout = layout,
                        paddingX = headerHeight,
                        paddingY = footerHeight,
                        selfChannelListAll = channels,
                        channelCode = query.value,
                        onAction = { newValue ->
                            query.value = newValue
                        },
                        onChange = { sheetType ->
                            SheetSelectionHandler(sheetVisible, temporarySheet, 0).invoke(sheetType)
                        },
                        locked = isCreateEnabled.value,
                        stateHolder = saveableStateHolder
                    )
                }
            }

            // Transitions fire when activityPanelContent changes by equality, since the content is
            // its own key. Each frame builds a new ConversationPanelContentLambda and applies it
            // to the panel content. It receives the unclamped progress as inputHeight, and
            // searchActive as chatExitPreview.
            BlurReplaceAnimatedContent(
                targetState = activity.mainViewModel.activityPanelContent,
                modifier = Modifier.fillMaxSize(),
                label = "frontLayerContentTransition",
                contentKey = { it },
                content = { panelContent ->
                    ConversationPanelContentLambda(
                        fullScreen = isFullScreen,
                        hidden = isSheetExpanded,
                        sheetState = sheetState,
                        activity = activity,
                        user = user,
                        listState = listState,
                        inputHeight = progress,
                        context = context,
                        callbackActivity = ownerActivity,
                        focusManager = focusManager,
                        chatVisible = userChatExpanded,
                        sheetShown = sheetVisible,
                        temporarySheet = temporarySheet,
                        scope = scope,
                        chatExitPreview = searchActive
                    )(panelContent)
                }
            )

            // Drag handle at the top of the front layer, fading in as the layer expands.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 4.dp)
                    .height(4.dp)
                    .width(32.dp),
                shape = pillShape,
                color = FcColors.shadow.copy(alpha = rawProgress * 0.25f),
                content = {}
            )
        }
    }
}
