/*
 * Emits the trailing dropdown's items into the caller's column. Three fixed entries come from a
 * list of label resource and action pairs, and each action is wrapped in DismissThenInvokeAction
 * together with the shared dismiss state. When the online-mode state has a binding, a fourth entry
 * calling exitOnlineMode follows, enabled only while connected. Because onlineState is read during
 * composition, a change to the binding or the connection recomposes this content.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.data.model.websocket.OnlineModeUiState
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.utils.ListItemDivider

/**
 * 主页右侧下拉菜单内容：三个固定菜单项，项与项之间以分隔线隔开；
 * 存在绑定时在末尾追加在线模式菜单项。
 */
internal class MainPageTrailingControlsMenuContent(
    private val model: MainViewModel,
    private val dismissState: MutableState<Boolean>,
    private val onlineState: State<OnlineModeUiState>
) {
    @Composable
    @Suppress("LongMethod", "LongParameterList")
    operator fun invoke(scope: ColumnScope) {
        listOf(
            2131953221 to MainViewModelMenuAction(model, 0),
            2131952310 to MainViewModelMenuAction(model, 1),
            2131952114 to MainViewModelMenuAction(model, 2),
        ).forEachIndexed { index, (labelRes, onClick) ->
            if (index > 0) {
                // Dividers go only before items after the first, so the three fixed entries are
                // separated by two dividers and none sits at the top.
                ListItemDivider(0.dp)
            }
            // The wrapper is remembered with onClick as its key, so it is rebuilt only when the
            // new action is not equal to the previous one.
            FcDropdownMenuItem(
                {
                    Text(
                        text = stringResource(labelRes),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                },
                remember(onClick) { DismissThenInvokeAction(onClick, dismissState, 2) },
            )
        }
        if (onlineState.value.binding != null) {
            // This divider keeps the between-items pattern by separating the online entry from the
            // third fixed entry.
            ListItemDivider(0.dp)
            val connected = onlineState.value.isConnected
            // While a binding exists but the connection is down, the exit entry is still shown,
            // only disabled.
            FcDropdownMenuItem(
                { OnlineModeMenuItemText() },
                DismissThenInvokeAction({ model.exitOnlineMode() }, dismissState, 9),
                enabled = connected,
            )
        }
    }
}
