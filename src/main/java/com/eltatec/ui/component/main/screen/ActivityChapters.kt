/*
 * Shows a ribbon menu button for the chapter activity keyed by code; its dropdown offers only the
 * commands that activity permits, a jump to its group chat when one matches, and a continuity
 * action. Activity details and pending commands come from PlanetViewModel.chapterActivities, and
 * group chats come from MainViewModel.groupItems. Commands are sent through sendChapterAction.
 * Menu visibility and the chosen confirmation target are local state, and every action resets both
 * through one helper.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.FcAnimatedMenuSection
import com.dalbenex.eltatec.ui.component.common.FcMenuDisclosureIcon
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.sendChapterAction
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton

@Composable
fun ActivityChaptersRibbonActions(code: String) {
    // These view models use the MainActivity as owner, so this menu shares the instances used
    // elsewhere in that activity; the cast fails if the context is not that activity.
    val viewModel: PlanetViewModel = viewModel(LocalContext.current as MainActivity)
    val mainViewModel: MainViewModel = viewModel(LocalContext.current as MainActivity)
    val chatViewModel: ChatViewModel = viewModel(LocalContext.current as MainActivity)
    val context = LocalContext.current
    // With no detail for code, activity is null, so no command or chat item appears and only the
    // continuity item remains.
    val detail = viewModel.chapterActivities.details[code]
    val activity = detail?.activity
    // Any entry under code in commands counts as an action in flight and disables the command and
    // confirm items, while the chat and continuity items stay enabled.
    val loading = viewModel.chapterActivities.commands.containsKey(code)
    // Keyed on code, so both states reset to closed with no target when another activity is shown.
    var expanded by remember(code) { mutableStateOf(false) }
    var binaryTarget by remember(code) { mutableStateOf<String?>(null) }

    // Runs on dismissal and after each action, so reopening the menu never shows a stale
    // confirmation section.
    fun clearSelections() {
        expanded = false
        binaryTarget = null
    }

    Box {
        NavigationRibbonIconButton(
            icon = Icons.Rounded.Menu,
            contentDescription = stringResource(R.string.cd_stream_activity),
            onClick = { expanded = true },
        )
        FcDropdownMenu(
            expanded = expanded,
            onDismissRequest = { clearSelections() },
        ) {
            listOf(
                "end" to R.string.activity_stream_menu_end,
                "leave" to R.string.activity_stream_menu_leave,
                "finish" to R.string.activity_stream_menu_finish,
            ).forEach { (command, label) ->
                if (activity?.permits(command) == true) {
                    val disabled = loading
                    FcDropdownMenuItem(
                        text = { Text(stringResource(label)) },
                        onClick = {
                            // "leave" runs at once; the other commands open a confirmation section
                            if (command == "leave") {
                                viewModel.sendChapterAction(code, command)
                                clearSelections()
                            } else {
                                // One shared target keeps at most one section open: tapping "end"
                                // sets "end", tapping it again sets null, and tapping "finish"
                                // moves the target to "finish".
                                binaryTarget = if (binaryTarget == command) null else command
                            }
                        },
                        trailingIcon = {
                            if (command != "leave") {
                                FcMenuDisclosureIcon(binaryTarget == command)
                            }
                        },
                        enabled = !disabled,
                    )
                    // The confirm item sends its parent's command string, then closes the menu.
                    FcAnimatedMenuSection(expanded = binaryTarget == command) {
                        val enabled = !disabled
                        FcDropdownMenuItem(
                            text = { Text(stringResource(R.string.menu_copy_confirm)) },
                            onClick = {
                                viewModel.sendChapterAction(code, command)
                                clearSelections()
                            },
                            enabled = enabled,
                        )
                    }
                }
            }
            // A missing or blank groupCode skips the lookup; otherwise the first group item with
            // an equal groupCode is used, and with no match the chat item is left out.
            val conversation = activity?.groupCode
                ?.takeIf { it.isNotBlank() }
                ?.let { groupCode -> mainViewModel.groupItems.find { it.groupCode == groupCode } }
            if (conversation != null) {
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.activity_stream_menu_go_to_chat)) },
                    onClick = {
                        clearSelections()
                        mainViewModel.openGroupChat(conversation)
                    },
                )
            }
            // Shown whatever the activity permits.
            FcDropdownMenuItem(
                text = { Text(stringResource(R.string.activity_stream_menu_join_continuity)) },
                onClick = {
                    mainViewModel.clearChapterContinuityFocusPlanetCode()
                    clearSelections()
                },
            )
        }
    }
}
