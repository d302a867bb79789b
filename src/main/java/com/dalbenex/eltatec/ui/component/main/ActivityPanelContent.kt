/*
 * Defines the three kinds of content the activity panel can show. It also provides a composable
 * that turns the bottom sheet's offset into an expansion fraction and blends the panel surface
 * colour by that fraction. It then builds the back-layer and sheet contents, passing them the same
 * fraction, and hands both to the adaptive layout as lambdas. Data flows in one direction: sheet
 * offsets, then fraction, then colour, then the two content providers, then the layout.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.chat.ChatSheetViewConfiguration
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.theme.FcColors
import kotlinx.coroutines.CoroutineScope

/**
 * The coordinator's content getter picks the case. Conversation carries the chat state, Creation
 * pairs a creation page with the shared composer session, and Page carries any other page.
 */
sealed interface ActivityPanelContent {
    data class Conversation(val session: ChatPresentationState) : ActivityPanelContent

    data class Creation(val page: ActivityPanelPage, val session: ComposerSession) : ActivityPanelContent

    data class Page(val page: ActivityPanelPage) : ActivityPanelContent
}

@Composable
internal fun mainContent(
    peekStart: Float,
    peekEnd: Float,
    sheetLimit: Float,
    isColumn: Boolean,
    scope: BoxWithConstraintsScope,
    activity: MainActivity,
    sheetState: SheetState,
    hasSheet: Boolean,
    sheetHeight: Dp,
    cornerRadius: Dp,
    density: Density,
    chatConfiguration: ChatSheetViewConfiguration,
    sheetBase: Dp,
    pageIndex: Int,
    sheetTop: Float,
    sheetFraction: Float,
    sheetEnd: Float,
    scaffoldState: BottomSheetScaffoldState,
    peekHeight: State<Dp>,
    viewConfiguration: ViewConfiguration,
    modalSheetState: ModalBottomSheetState,
    focusManager: FocusManager,
    mainActivity: MainActivity,
    context: Context,
    sheetOffset: Dp,
    scope1: CoroutineScope,
    layout: DynamicLayout,
    channels: List<Channel>,
    saveableHolder: SaveableStateHolder,
    user: User,
    listState: LazyListState,
    show: MutableState<Boolean>,
) {
        // Worked example: peekStart 1000, peekEnd 200 and sheetLimit 600 give offsetRange 800 and
        // totalRange 400. An offset of 800 maps to fraction 0, 400 maps to 1, and 600 maps to (800
        // - 600) / (800 - 400) = 0.5.
        val offsetRange = peekStart - peekEnd
        val totalRange = peekStart - sheetLimit
        // Expansion fraction of the sheet (0..1) derived from its offset; always 1 in
        // column mode. Falls back to the collapsed offset if the offset is not available.
        val panelFraction = if (isColumn) {
            1.0f
        } else {
            // When offsetRange is not greater than totalRange, the divisor below would be zero or
            // negative, so the fraction is pinned to 0 instead.
            if (offsetRange > totalRange) {
                // The fallback equals offsetRange, so an unavailable offset yields a fraction of
                // exactly 0.
                val currentOffset = runCatching { sheetState.requireOffset() }
                    .getOrDefault(offsetRange)
                ((offsetRange - currentOffset) / (offsetRange - totalRange)).coerceIn(0f, 1f)
            } else {
                0.0f
            }
        }
        // Blend the surface color towards the activity panel surface as the sheet opens.
        val panelSurface = lerp(
            start = FcColors.surface,
            stop = FcColors.activityPanelSurface,
            fraction = if (!isColumn) panelFraction else 1.0f
        )
        val columnState = activity.mainViewModel.activityPanel.columnState
        val columnStateCallback = ChooseColumnStateReference(activity.mainViewModel.activityPanel)
        // The back layer receives panelFraction as its scrim alpha and offsetRange as its fallback
        // offset, so its scrim follows the same fraction that tints the sheet.
        val content = MainScreenDrawerProvider(
            isFrontLayerOpen = isColumn,
            isBackLayerLocked = hasSheet,
            activity = activity,
            defaultVisibleHeight = sheetHeight,
            profileVisibleHeight = cornerRadius,
            density = density,
            sheetHeightPx = peekStart,
            fallbackOffset = offsetRange,
            sheetState = sheetState,
            scrimAlpha = panelFraction
        )
        // The sheet content receives the same panelFraction and the blended panelSurface as its
        // container colour, so the sheet and the layout share one colour.
        val panelContent = ViewConfigurationProvider(
            chatConfiguration = chatConfiguration,
            isColumn = isColumn,
            peekHeightWhenColumn = sheetBase,
            hasSheet = hasSheet,
            pageIndex = pageIndex,
            activity = activity,
            sheetFraction = panelFraction,
            sheetMaxOffset = sheetTop,
            sheetHeight = sheetFraction,
            cornerRadius = sheetEnd,
            scaffoldState = scaffoldState,
            sheetContainerColor = panelSurface,
            peekHeight = peekHeight,
            viewConfiguration = viewConfiguration,
            sheetState = sheetState,
            modalSheetState = modalSheetState,
            focusManager = focusManager,
            mainActivity = mainActivity,
            context = context,
            sheetOffset = sheetOffset,
            scope = scope1,
            layout = layout,
            channels = channels,
            saveableHolder = saveableHolder,
            user = user,
            listState = listState,
            show = show
        )
        // Arguments are positional, so their order must match AdaptiveActivityPanelLayout's
        // parameter list.
        AdaptiveActivityPanelLayout(
            isColumn,
            panelSurface,
            columnState,
            columnStateCallback,
            { content.invoke() },
            { panelContent.invoke() }
        )
    }
