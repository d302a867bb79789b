/*
 * Builds the square detail ribbon's dropdown entries: one item per action except Report, each
 * labeled from a string resource and routed to handleSquareInteraction, then a comment-count item
 * when the content has comments. Both kinds of entry close the menu through the shared
 * menuExpanded state, either passed to the handler or set false directly.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.eltatec.ui.component.main.screen.ContentDetailAction
import com.eltatec.ui.component.main.screen.handleSquareInteraction

@Composable
internal fun ColumnScope.SquareDetailRibbonMenuContent(
    actions: List<ContentDetailAction>,
    item: ContentItem?,
    viewModel: MainViewModel,
    squareCode: String,
    planetViewModel: PlanetViewModel,
    menuExpanded: MutableState<Boolean>
) {
    // Report is dropped, so it never appears here even when present in actions; the remaining
    // entries keep the list's order.
    actions.filterNot { it == ContentDetailAction.Report }.forEach { action ->
        // String resource id of the menu label for each action
        val labelRes = when (action) {
            ContentDetailAction.PrivateComment -> 2131952164
            ContentDetailAction.Echo -> 2131952035
            ContentDetailAction.PublicComment -> 2131952165
            ContentDetailAction.Quote -> 2131952293
            ContentDetailAction.Acknowledge -> 2131951652
            else -> 2131952746
        }
        // Only Acknowledge can be disabled, when the view model reports it locked; every other
        // action stays enabled.
        val isEnabled = if (action == ContentDetailAction.Acknowledge) {
            !viewModel.isAcknowledgeLocked()
        } else {
            true
        }
        FcDropdownMenuItem(
            text = { SquareDetailRibbonMenuLabel(labelRes) },
            onClick = {
                handleSquareInteraction(
                    action = action,
                    contentCode = squareCode,
                    model = viewModel,
                    planetViewModel = planetViewModel,
                    expanded = menuExpanded
                )
            },
            enabled = isEnabled
        )
    }
    // Skipped when item is null or has no comments; clicking loads the content detail, then closes
    // the menu.
    if (item != null && item.squareCommentList.isNotEmpty()) {
        FcDropdownMenuItem(
            text = { SquareDetailRibbonMenuCommentCount(item) },
            onClick = { viewModel.getContentDetail(item); menuExpanded.value = false }
        )
    }
}
