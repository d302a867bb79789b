/*
 * Builds a two-item dropdown menu. One item opens the group chat through ConfirmClickHandler. The
 * other shows the hidden-mode status and toggles it through ToggleCallbackAction. The constructor
 * collects everything those handlers need, and the same state flag is passed to both. The group
 * travels inside a Ref.ObjectRef, so the handler shares the same holder object rather than a
 * copied value.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import kotlin.jvm.internal.Ref
import com.eltatec.ui.component.main.screen.ToggleCallbackAction
import com.eltatec.ui.component.main.screen.ConfirmClickHandler

internal class PlanetMapMenuContent(
    private val isOn: Boolean,
    private val onToggle: (Boolean) -> Unit,
    private val groupRef: Ref.ObjectRef<UserGroupResponse>,
    private val activity: MainActivity,
    private val model: MainViewModel,
    private val chatViewModel: ChatViewModel,
    private val context: Context,
    private val state: MutableState<Boolean>
) {

    /**
     * The suppression covers two casts: the ref cast to a nullable element type, and the toggle
     * action cast to a plain function type.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // A new ConfirmClickHandler is built on every recomposition, unlike the toggle action
        // below, which is remembered.
        FcDropdownMenuItem(
            text = {
                Text(
                    text = stringResource(R.string.action_open_group_chat),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FcFontWeight.medium
                )
            },
            onClick = ConfirmClickHandler(groupRef as Ref.ObjectRef<UserGroupResponse?>, activity, model, chatViewModel, context, state)

        )

        // The label follows the current mode. The toggle action is remembered with isOn and
        // onToggle as keys, so it is rebuilt when either changes; state is not a key, so a
        // different state object alone does not rebuild it.
        FcDropdownMenuItem(
            text = {
                if (isOn) {
                    Text(
                        text = stringResource(R.string.detailview_hidden_mode_active),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FcFontWeight.medium
                    )
                } else {
                    Text(
                        text = stringResource(R.string.action_set_hidden_mode),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FcFontWeight.medium
                    )
                }
            },
            onClick = remember(isOn, onToggle) { ToggleCallbackAction(isOn, onToggle, state) as () -> Unit }

        )
    }
}
