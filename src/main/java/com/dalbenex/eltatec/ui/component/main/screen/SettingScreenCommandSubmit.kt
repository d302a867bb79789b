/*
 * Handles a submit of the settings screen's hidden-command text field. It clears focus, ignores
 * empty text, and then tests the input against a chain of commands in a fixed priority order, so
 * the first match wins. The order is: normalized phrase lists, a "user:" argument, theme commands,
 * performance-overlay toggles, and finally the exact configured command strings. Several matches
 * only set caller-owned MutableState flags that open dialogs. Input that matches nothing is passed
 * to onExecCryptolalia, triggers error haptics and bumps commandErrorSequence. Every non-empty
 * submission ends with the field cleared.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceOverlayController
import com.dalbenex.eltatec.ui.component.debug.SettingsHiddenCommands
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic
import com.eltatec.ui.component.main.screen.userAgreementCommands

internal class SettingScreenCommandSubmit(
    private val focusManager: FocusManager,
    private val onLogout: () -> Unit,
    private val deleteUserTime: String,
    private val openDialog: MutableState<Boolean>,
    private val onCancelDeleteUser: () -> Unit,
    private val mainViewModel: MainViewModel,
    private val logoutCommand: String,
    private val deleteUserCommand: String,
    private val cancelDeleteUserCommand: String,
    private val onUserAgreement: () -> Unit,
    private val openYouthModeCommand: String,
    private val passwordDialogOpen: MutableState<Boolean>,
    private val closeYouthModeCommand: String,
    private val passwordVerifyDialogOpen: MutableState<Boolean>,
    private val onExecCryptolalia: (String) -> Unit,
    private val context: Context,
    private val textValue: MutableState<TextFieldValue>,
    private val commandErrorSequence: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        focusManager.clearFocus()
        // Only truly empty text stops here, so whitespace-only text continues down the chain.
        // Returning early also skips the reset at the end, which changes nothing because the text
        // is already empty.
        if (textValue.value.text.length == 0) {
            return
        }
        // "user:<argument>" hands the trimmed argument to the view model
        val trimmedInput = textValue.value.text.trim()
        val userCommandPrefix = "user:"
        var userArgument: String?
        if (trimmedInput.startsWith(userCommandPrefix, true)) {
            // The prefix match ignores case. For example, "  User: alice " trims to "User: alice",
            // drops the five prefix characters to get " alice", and trims again to "alice". Input
            // of just "user:" becomes null.
            userArgument = trimmedInput.substring(userCommandPrefix.length).trim()
            if (userArgument.length <= 0) {
                userArgument = null
            }
        } else {
            userArgument = null
        }
        val signOutCommands: List<String> = listOf<String>("sign out", "退出登录")
        // These phrase lists are compared with normalizeCommand's output for the raw text. The
        // configured commands further down are compared with the raw text exactly.
        if (signOutCommands.contains(SettingsHiddenCommands.normalizeCommand(textValue.value.text))) {
            onLogout()
        } else {
            val deleteAccountCommands: List<String> = listOf<String>("delete account", "删除账户", "注销账号")
            val cancelDeleteAccountCommands: List<String> = listOf<String>("cancel account deletion", "undelete account", "撤销删除账户", "取消注销")
            if (deleteAccountCommands.contains(SettingsHiddenCommands.normalizeCommand(textValue.value.text))) {
                // The deletion dialog opens only while deleteUserTime is empty. Otherwise this
                // match does nothing, but it still ends the chain.
                if (deleteUserTime.length == 0) {
                    openDialog.value = true
                }
            } else if (cancelDeleteAccountCommands.contains(SettingsHiddenCommands.normalizeCommand(textValue.value.text))) {
                onCancelDeleteUser()
            } else if (userArgument != null) {
                mainViewModel.applyUserCommand(userArgument)
            } else if (!SolarThemeController.applyHiddenCommand(textValue.value.text)) {
                val commandInput = textValue.value.text
                // This is a shared state on the overlay controller. Setting its value true or
                // false shows or hides the overlay wherever that state is read.
                val debugVisible = DebugPerformanceOverlayController.visibleState
                if (SettingsHiddenCommands.perfOnCommands.contains(SettingsHiddenCommands.normalizeCommand(commandInput))) {
                    debugVisible.value = true
                } else if (SettingsHiddenCommands.perfOffCommands.contains(SettingsHiddenCommands.normalizeCommand(commandInput))) {
                    debugVisible.value = false
                } else {
                    val input = textValue.value.text
                    // These comparisons are exact: case-sensitive, untrimmed and not normalized.
                    // "Sign Out " with a trailing space would not equal a logoutCommand of "Sign
                    // Out".
                    if (input == logoutCommand) {
                        onLogout()
                    } else if (input == deleteUserCommand) {
                        if (deleteUserTime == "") {
                            openDialog.value = true
                        }
                    } else if (input == cancelDeleteUserCommand) {
                        // The configured cancel command acts only while deleteUserTime is
                        // non-empty.
                        if (deleteUserTime != "") {
                            onCancelDeleteUser()
                        }
                    } else if (userAgreementCommands.contains(input)) {
                        onUserAgreement()
                    } else if (input == openYouthModeCommand) {
                        passwordDialogOpen.value = true
                    } else if (input == closeYouthModeCommand) {
                        passwordVerifyDialogOpen.value = true
                    } else if (textValue.value.text.length > 0) {
                        onExecCryptolalia(textValue.value.text)
                        performHaptic(context, FcHapticFeedback.Error)
                        // Incrementing the counter gives every failed submission a new value, even
                        // when the same text fails twice in a row, so observers see each failure.
                        commandErrorSequence.intValue = commandErrorSequence.intValue + 1
                    }
                }
            }
        }
        // The field is reset after every non-empty submission, whether or not a command matched.
        textValue.value = TextFieldValue()
    }
}
