/*
 * Renders the square screen for the user's own channel. It loads the channel when shown and opens
 * a near-full-height edit sheet while the model's editing flag is set. Otherwise it shows either
 * the shared channel overview or a content list under a ribbon header. Every composable here
 * obtains MainViewModel through the context's ViewModelStoreOwner, so the screen, header and sheet
 * all act on the same instance. The header switches pages through selectChannelPage and sets
 * oneselfChannelEditing, which the screen reads on recomposition to add or drop the sheet.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcAnimatedMenuSection
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.FcMenuDisclosureIcon
import com.dalbenex.eltatec.ui.component.main.ChannelPageIndex
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.bottomsheet.ChannelSelectionSheet
import com.dalbenex.eltatec.ui.component.main.layout.CompoundRibbonIndexMenu
import com.dalbenex.eltatec.ui.component.main.layout.RibbonPageMenuItem
import com.dalbenex.eltatec.ui.component.theme.fcBackgroudColor
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChannelEditSheet(model: MainViewModel) {
    // With skipPartiallyExpanded set, the sheet has no half-open state and opens straight to full
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing clears oneselfChannelEditing. The screen then stops calling this composable,
    // which removes the sheet.
    ModalBottomSheet(
        onDismissRequest = { model.oneselfChannelEditing = false },
        sheetState = sheetState,
        containerColor = fcBackgroudColor,
        dragHandle = null,
    ) {
        // The box takes 95% of the available height, so 800dp gives 760dp. imePadding shrinks it
        // while the keyboard is open so the sheet's content stays above the keyboard.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.95f)
                .imePadding(),
        ) {
            // The sheet gets the same close action as dismissal, together with the model and its
            // secondChannel, so it edits the channel that the ribbon header is acting on.
            ChannelSelectionSheet(
                { model.oneselfChannelEditing = false },
                model,
                model.secondChannel,
            )
        }
    }
}

@Composable
fun OneselfChannelSquareRibbonActions() {
    // The cast throws if the context is not a ViewModelStoreOwner. Using that owner returns the
    // same MainViewModel the screen uses.
    val model: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)
    var sectionExpanded by remember { mutableStateOf(false) }
    // The header acts on model.secondChannel rather than on the channelCode passed to the screen.
    val channel = model.secondChannel
    // The current page index supplies both the ribbon title and the checked state of each page
    // item.
    val currentIndex = model.getChannelPageIndex(channel.channelCode)
    val title = stringResource(currentIndex.titleRes)
    // Titles are listed in ChannelPageIndex.entries order, matching the order of the menu items
    // built below.
    val pageTitles = ChannelPageIndex.entries.map { stringResource(it.titleRes) }
    CompoundRibbonIndexMenu(
        title,
        pageTitles,
        { close ->
            for (pageIndex in ChannelPageIndex.entries) {
                RibbonPageMenuItem(
                    stringResource(pageIndex.titleRes),
                    currentIndex == pageIndex,
                    {
                        close()
                        // The menu is closed before the page is switched.
                        model.selectChannelPage(channel.channelCode, pageIndex)
                    },
                )
            }
        },
        { close ->
            // 私有频道不显示可展开的管理分组
            if (channel.isPrivate != 1) {
                // This item only toggles the local expanded flag. It is disabled, like the other
                // actions, while channelMutationInFlight is true, which blocks a second mutation
                // while one is pending.
                FcDropdownMenuItem(
                    { Text(stringResource(R.string.oneself_channel_manage)) },
                    { sectionExpanded = !sectionExpanded },
                    trailingIcon = { FcMenuDisclosureIcon(sectionExpanded) },
                    enabled = !model.channelMutationInFlight,
                )
                // The leave action is reachable only after the manage section has been expanded.
                FcAnimatedMenuSection(sectionExpanded) {
                    FcDropdownMenuItem(
                        { Text(stringResource(R.string.oneself_channel_leave)) },
                        {
                            close()
                            model.leaveChannel(channel)
                        },
                        enabled = !model.channelMutationInFlight,
                    )
                }
            }
            // This is shown for private and non-private channels alike. It sets the flag that
            // makes the screen compose ChannelEditSheet.
            FcDropdownMenuItem(
                { Text(stringResource(R.string.oneself_channel_edit)) },
                {
                    close()
                    model.oneselfChannelEditing = true
                },
                enabled = !model.channelMutationInFlight,
            )
        },
        { sectionExpanded = false },
    )
}

/**
 * oneself 广场。
 *
 * - **overview**：与频道广场共用 [ChannelOverview]。
 * - **planet**：此处不绘制内容。
 */
@Composable
fun OneselfChannelSquareScreen(channelCode: String) {
    val model: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)
    // Keys on channelCode and squareCupSize, so the channel reloads whenever either of them
    // changes.
    LaunchedEffect(channelCode, model.squareCupSize) {
        model.loadChannel(channelCode, false)
    }
    val contentListKey = model.getContentListKey(channelCode)
    // The sheet is composed before the planet check, so it can still appear while the planet page
    // is selected.
    if (model.oneselfChannelEditing) {
        ChannelEditSheet(model)
    }

    // Returning early for the planet page skips the header and content entirely.
    if (model.getChannelPageIndex(channelCode) == ChannelPageIndex.PLANET) return

    ScreenWithGradientHeader(
        12.dp,
        header = { OneselfChannelSquareRibbonActions() },
    ) { headerBottomGap ->
        if (model.getChannelPageIndex(channelCode) == ChannelPageIndex.OVERVIEW) {
            ChannelOverview(model, headerBottomGap, channelCode)
        } else {
            val contentAlignment = Alignment.Start
            // The non-overview pages show a top-aligned, start-aligned list, inset by the grid
            // seam spacing.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(FcSpacing.gridSeam),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = contentAlignment,
            ) {
                // The list is keyed by the model's content list key for this channel, and it
                // starts with no source pages.
                DynamicLayoutView(
                    sourcePages = emptyList(),
                    topPadding = headerBottomGap,
                    key = contentListKey,
                    // 资源 id
                    emptyText = 2131951994,
                )
            }
        }
    }
}
