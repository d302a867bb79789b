/*
 * Builds the composable lambdas for the chat menu's sections. Each section pairs a header lambda
 * that shows a string resource with an actions lambda that emits FcDropdownMenuItem rows. Every
 * item's click first sets menuOpen to false and then acts. Notification modes travel as the Int
 * mode of NotificationType, and an unknown mode is shown as DEFAULT. Colours arrive as Long and
 * are rebuilt with Color(color.toULong()).
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.NotificationType
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel

/** Pieces of [ChatMenuContent]: the notification-mode, roles, owner and reset sections. */
private fun NotificationType.labelRes(): Int = when (this) {
    // This when has no else branch, so a new NotificationType entry will not compile until it is
    // given a label here.
    NotificationType.DEFAULT -> R.string.notification_default
    NotificationType.MANDATORY -> R.string.notification_mandatory
    NotificationType.REJECT -> R.string.notification_reject
}

/**
 * Color(ULong) reads its argument as Compose's packed colour value, not as an ARGB int. The caller
 * must therefore pass a Color's value converted to Long, which toULong restores bit for bit.
 */
internal fun ChatMenuHeaderLambda(color: Long): @Composable () -> Unit = {
    Text(stringResource(R.string.menu_notification_mode), color = Color(color.toULong()))
}

/** The current notification mode. */
internal fun ChatMenuLabelLambda(mode: Int, color: Long): @Composable () -> Unit = {
    val type = NotificationType.entries.firstOrNull { it.mode == mode } ?: NotificationType.DEFAULT
    Text(stringResource(type.labelRes()), color = Color(color.toULong()))
}

/** One item per notification mode; picking one closes the menu and hands the mode on. */
internal fun ChatMenuActionsLambda(
    onSelect: (Int) -> Unit,
    color: Long,
    menuOpen: MutableState<Boolean>,
    mode: Int,
): @Composable ColumnScope.() -> Unit = {
    NotificationType.entries.forEach { type ->
        FcDropdownMenuItem(
            text = { Text(stringResource(type.labelRes()), color = Color(color.toULong())) },
            onClick = {
                menuOpen.value = false
                onSelect(type.mode)
            },
            enabled = type.mode != mode,
        )
    }
}

/**
 * This is only the header. The role items come from ChatMenuRoleActionsLambda, which reads
 * state.group with !! and so needs a group to be present.
 */
internal fun ChatMenuRolesLambda(color: Long): @Composable () -> Unit = {
    Text(stringResource(R.string.chat_menu_roles), color = Color(color.toULong()))
}

/** One item per group role; picking one shows the members holding it. */
internal fun ChatMenuRoleActionsLambda(
    state: ChatPresentationState,
    color: Long,
    mainViewModel: MainViewModel,
    menuOpen: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    val group = state.group!!
    group.roles.forEach { role ->
        FcDropdownMenuItem(
            text = { Text(role, color = Color(color.toULong())) },
            onClick = {
                menuOpen.value = false
                mainViewModel.showMessage(group.users.filter { it.groupRole == role }.joinToString { it.nickname })
            },
        )
    }
}

/**
 * This is the owner section's header. Its item shares group.groupCode as plain text through a
 * chooser started with FLAG_ACTIVITY_NEW_TASK, a flag Android requires when the context is not an
 * activity.
 */
internal fun ChatMenuOwnerLambda(color: Long): @Composable () -> Unit = {
    Text(stringResource(R.string.oneself_channel_manage), color = Color(color.toULong()))
}

/** Owner-only: share the group's code. */
internal fun ChatMenuOwnerActionsLambda(
    state: ChatPresentationState,
    color: Long,
    context: Context,
    mainViewModel: MainViewModel,
    menuOpen: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    val group = state.group!!
    val title = stringResource(R.string.share)
    FcDropdownMenuItem(
        text = { Text(title, color = Color(color.toULong())) },
        onClick = {
            menuOpen.value = false
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, group.groupCode)
            context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        },
    )
}

/** The item that sets the mode back to default (its runner hands on 0). */
internal fun ChatMenuHelpLambda(color: Long): @Composable () -> Unit = {
    Text(stringResource(R.string.notification_default), color = Color(color.toULong()))
}
