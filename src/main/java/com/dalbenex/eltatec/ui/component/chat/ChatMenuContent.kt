/*
 * Builds the chat menu's column of entries. The order is a header with the current mode, video and
 * audio toggles for the group, a roles section, an owner section, a help entry and a Barista help
 * button. Every action gets the same menuOpen state so it can close the menu. The packed color
 * Long is turned into a Compose Color through its unsigned bits. The code needs state.group to be
 * loaded before this runs.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.FcExpandableMenuItem
import com.dalbenex.eltatec.ui.component.common.barista.BaristaHelpButton
import com.dalbenex.eltatec.ui.component.common.barista.BaristaTopic
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.utils.ListItemDivider

internal class ChatMenuContent(
    private val state: ChatPresentationState,
    private val user: User,
    private val onSelectMode: (Int) -> Unit,
    private val color: Long,
    private val mode: Int,
    private val onSelectOther: (Int) -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val mainViewModel: MainViewModel,
    private val context: Context,
    private val focusManager: FocusManager,
) {
    @Composable
    fun ColumnScope.Content() {
        // The subtitle reflects the current mode. The actions get onSelectOther and menuOpen so
        // that picking another mode can also close the menu.
        FcExpandableMenuItem(
            text = ChatMenuHeaderLambda(color),
            subtitle = ChatMenuLabelLambda(mode, color),
            actions = ChatMenuActionsLambda(onSelectOther, color, menuOpen, mode),
        )
        // The non-null assertion throws if no group is loaded, so this menu must only be shown for
        // a chat that has a group.
        val group = state.group!!
        // One's own video and audio in this group: each item flips its switch and saves it.
        ListItemDivider(0.dp)
        // The label reads disabled only when isDisableVideo is exactly 1, and any other value
        // shows unlocked. The toggle uses index 0 for video, and 1 below for audio. It is
        // remembered by state, so a new toggle is built only when the presentation state changes.
        FcDropdownMenuItem(
            { Text(stringResource(if (group.isDisableVideo == 1) R.string.chat_control_video_disabled else R.string.chat_control_video_unlocked), color = Color(color.toULong())) },
            remember(state) { GroupStatusToggle(context, state, mainViewModel, menuOpen, 0) },
        )
        FcDropdownMenuItem(
            { Text(stringResource(if (group.isDisableAudio == 1) R.string.chat_control_audio_disabled else R.string.chat_control_audio_unlocked), color = Color(color.toULong())) },
            remember(state) { GroupStatusToggle(context, state, mainViewModel, menuOpen, 1) },
        )
        // The roles section is shown only when the group defines roles.
        if (!group.roles.isEmpty()) {
            ListItemDivider(0.dp)
            // Role actions get the whole state and mainViewModel so they can act on the group's
            // roles.
            FcExpandableMenuItem(
                text = ChatMenuRolesLambda(color),
                actions = ChatMenuRoleActionsLambda(state, color, mainViewModel, menuOpen),
            )
        }
        // Owner-only section.
        if (state.group!!.ownerUserCode == user.userCode) {
            // Shown only when the group's ownerUserCode equals this user's userCode.
            ListItemDivider(0.dp)
            FcExpandableMenuItem(
                text = ChatMenuOwnerLambda(color),
                actions = ChatMenuOwnerActionsLambda(state, color, context, mainViewModel, menuOpen),
            )
        }
        // The help action is remembered by onSelectMode, so recomposition reuses it until that
        // callback changes.
        FcDropdownMenuItem(
            ChatMenuHelpLambda(color),
            remember(onSelectMode) { ChatActionRunner(onSelectMode, menuOpen, 0) },
        )
        // close wraps the remembered ChatStateToggleAction in a lambda that returns Unit so it
        // fits the button's parameter. callback is not remembered and is rebuilt on each
        // recomposition.
        BaristaHelpButton(
            topic = BaristaTopic.CHAT,
            close = remember { ChatStateToggleAction(menuOpen, 2) }.let { closeMenu -> { closeMenu(); Unit } },
            callback = ChatActionRunner(focusManager, mainViewModel, 6),
        )
    }
}
