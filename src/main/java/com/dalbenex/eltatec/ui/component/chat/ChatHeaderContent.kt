/*
 * Draws the top bar of a chat screen in Compose, with one layout when presentationState.type is 1
 * (a group) and another layout otherwise (avatar and volume status). ChatHeader reads the shared
 * presentation state and lays out a title block, then a menu or speech prompt, then a close
 * control. It sends user choices back out through the callbacks it receives. In group mode,
 * tapping the title opens a dropdown built by groupMenuItems if a parent or related group exists,
 * and each entry closes the menu before passing its group on. The group branch also copies the
 * current user's mute flags from the member list into the shared state each time it composes.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.Prompt
import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import androidx.compose.ui.focus.FocusManager
import kotlin.math.max

/**
 * Renders the header for either presentation type. When presentationState.type is 1,
 * presentationState.group must be non-null, because the group branch dereferences it with !! in
 * several places and would throw otherwise. The progress value shrinks the horizontal padding, and
 * inset is added on every side.
 */
@Composable
internal fun ChatHeader(
    progress: Float,
    inset: Dp,
    presentationState: ChatPresentationState,
    isExpanded: Boolean,
    output: SystemSpeechOutput,
    currentUser: User,
    presentation: ChatPresentation,
    mainViewModel: MainViewModel,
    focusManager: FocusManager,
    onGroupSelected: (UserGroupResponse) -> Unit,
    onPageSelected: (Int) -> Unit,
    pageIndex: Int,
    titleColor: Color,
    titleIndex: Int,
    subtitleColor: Color,
    title: String,
    onMenuItemSelected: (Int) -> Unit,
    context: Context,
) {
    // This single white color is shared by the group title, the divider bar, and all header
    // controls.
    val textColor = Color.White
    // zIndex 2f draws this header above siblings in the same parent that have a lower zIndex, for
    // example content that scrolls under it.
    Column(
        modifier = Modifier.zIndex(2f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Progress is clamped to the range 0 to 1, and each horizontal side gets loose * (1 -
            // p) + inset. For example, progress 0.25 gives 0.75 * loose + inset, progress 1.5
            // leaves only inset, and a negative progress gives the full loose + inset.
            Column(
                modifier = Modifier
                    .padding(
                        start = FcSpacing.loose * (1f - max(progress, 0f).coerceAtMost(1f)) + inset,
                        top = inset,
                        end = FcSpacing.loose * (1f - max(progress, 0f).coerceAtMost(1f)) + inset,
                        bottom = inset
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The extra 7.dp top padding applies only in group mode while expanded, which is
                // the same condition that shows the online-users list at the bottom.
                Row(
                    modifier = Modifier.padding(
                        top = (if (presentationState.type == 1 && isExpanded) 7.dp else 0.dp)
                    ),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (presentationState.type == 1) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The remember call keeps the open/closed state of the group-switch
                            // dropdown across recompositions at this position in the tree.
                            var expanded by remember { mutableStateOf(false) }
                            // This is true when a parent group exists or when the related-group
                            // list has any entries. It controls whether the title is clickable,
                            // whether the divider bar is drawn, and whether the dropdown is
                            // composed.
                            val hasOthers = presentationState.subgroupsAndBrotherGroup.isNotEmpty() || presentationState.parentGroup != null
                            Box(
                                contentAlignment = Alignment.TopStart
                            ) {
                                // IntrinsicSize.Min gives the row the height of its tallest child,
                                // so the bar's fillMaxHeight matches the text column. Setting
                                // indication to null removes the press ripple. When hasOthers is
                                // false the click is disabled, so a tap does nothing.
                                Row(
                                    modifier = Modifier
                                        .height(IntrinsicSize.Min)
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                            enabled = hasOthers
                                        ) { expanded = !expanded },
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The thin rounded bar appears only when the title can open
                                    // the group menu.
                                    if (hasOthers) {
                                        Box(modifier = Modifier
                                            .width(3.dp)
                                            .fillMaxHeight()
                                            .background(textColor.copy(alpha = 0.4f), CircleShape))
                                    }
                                    // The side padding widens from 4.dp to 9.dp and 12.dp when the
                                    // bar is present, which leaves space between the bar and the
                                    // text.
                                    Column(
                                        modifier = Modifier.padding(
                                            start = if (hasOthers) 9.dp else 4.dp,
                                            end = if (hasOthers) 12.dp else 4.dp
                                        ),
                                        verticalArrangement = Arrangement.spacedBy(4.dp),
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text(
                                            text = presentationState.group!!.groupName,
                                            color = textColor,
                                            style = MaterialTheme.typography.bodyLarge,
                                            fontWeight = FcFontWeight.semiBold
                                        )
                                        // The member list supplies both the total count and the
                                        // online count shown below the group name.
                                        val users = presentationState.group!!.users
                                        val onlineText = stringResource(R.string.online)
                                        // This counts members other than the current user whose
                                        // state string equals the localized "online" resource. For
                                        // example, with 5 members where the current user and two
                                        // others are online, the count is 2. The state map must
                                        // therefore hold that same localized text.
                                        val onlineCount = users.count { it.userCode != currentUser.userCode && presentationState.userOnlineState[it.userCode] == onlineText }
                                        // The plural form is chosen by the member count. The
                                        // online suffix is appended only when at least one other
                                        // member is online, so 5 members with 2 online shows the
                                        // count text followed by the online text for 2.
                                        val userCountString = pluralStringResource(R.plurals.chat_group_user_count, users.size, users.size)
                                        Text(
                                            text = if (onlineCount > 0) "$userCountString${pluralStringResource(R.plurals.chat_group_user_count_online, onlineCount, onlineCount)}" else userCountString,
                                            color = ChatAppearance.secondary,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                                // The dropdown is composed only when there is at least one other
                                // group to switch to.
                                if (hasOthers) {
                                    FcDropdownMenu(
                                        expanded = expanded,
                                        onDismissRequest = { expanded = false },
                                        modifier = Modifier,
                                        containerColor = ChatAppearance.menuSurface
                                    ) {
                                        // Each item first sets expanded to false and then forwards
                                        // its group, so the menu closes before the selection is
                                        // handled.
                                        groupMenuItems(
                                            presentationState = presentationState,
                                            onGroupSelected = {
                                                onGroupSelected(it)
                                            },
                                            collapse = {
                                                expanded = false
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // This is the non-group layout, which shows the avatar and page menu at
                        // the start and the volume status in the remaining width.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            AnimatedVisibility(
                                visible = true,
                                enter = fadeIn(animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Medium)),
                                exit = fadeOut(animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Medium))
                            ) {
                                // AvatarMenuVisibilityContent returns a function, which is invoked
                                // here with the AnimatedVisibilityScope as its argument.
                                AvatarMenuVisibilityContent(presentationState, onPageSelected, pageIndex)(this)
                            }
                        }
                        // weight(1f) gives this row all the leftover width, which pushes the
                        // controls that follow to the end of the header.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            AnimatedVisibility(
                                visible = true,
                                enter = fadeIn(animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Medium)),
                                exit = fadeOut(animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Medium))
                            ) {
                                // As with the avatar block, the returned function is invoked
                                // inside the visibility scope. The title, its color and index, and
                                // the subtitle color are passed through unchanged.
                                VolumeStatusContent(presentationState, titleColor, titleIndex, subtitleColor, title)(this)
                            }
                        }
                    }
                    if (presentationState.type == 1) {
                        // The raw State object is kept so it can be handed to ChatMenuContent.
                        // That content can then close the menu by writing to the same state that
                        // the delegated menuExpanded reads.
                        val menuExpandedState = remember { mutableStateOf(false) }
                        var menuExpanded by menuExpandedState
                        // Menu items use white at 80% alpha, which is slightly dimmer than the
                        // header text.
                        val itemColor = Color.White.copy(alpha = 0.8f)
                        Box {
                            // Tapping the drag-handle control only opens the menu. Closing happens
                            // through onDismissRequest or through the shared state.
                            ChatHeaderControl(Icons.Rounded.DragHandle, stringResource(R.string.chat_menu), textColor) {
                                menuExpanded = true
                            }
                            FcDropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false },
                                modifier = Modifier.widthIn(min = 220.dp),
                                containerColor = ChatAppearance.menuSurface
                            ) {
                                // ChatMenuContent receives the colour as the Long conversion of
                                // its packed Color value and the remembered state, and its Content
                                // runs inside the dropdown.
                                with(
                                    ChatMenuContent(
                                        presentationState,
                                        currentUser,
                                        onPageSelected,
                                        itemColor.value.toLong(),
                                        pageIndex,
                                        onMenuItemSelected,
                                        menuExpandedState,
                                        mainViewModel,
                                        context,
                                        focusManager
                                    )
                                ) { Content() }
                            }
                        }
                    } else if (output.guide != SpeechData.Unavailable) {
                        // The speech prompt appears only outside group mode, and only when the
                        // output reports a guide other than SpeechData.Unavailable.
                        Prompt {
                            ChatMenuLeadingIcon(output, textColor.value.toLong(), context, focusManager, mainViewModel).Content()
                        }
                    }
                    // This fixed gap separates the menu or prompt from the close control.
                    Spacer(Modifier.width(FcSpacing.gridSeam))
                    // Focus is cleared before dismissing, so any focused field in the chat gives
                    // up focus before the presentation goes away.
                    ChatHeaderControl(Icons.Rounded.Close, stringResource(R.string.chat_close), textColor) {
                        focusManager.clearFocus()
                        presentation.dismiss()
                    }
                    Spacer(Modifier.width(FcSpacing.pageMargin))
                }
                // These writes run in the composition body, so they repeat every time this branch
                // composes. If the current user is not in the member list, the three flags keep
                // their earlier values.
                if (presentationState.type == 1) {
                    // Take over the current user's own mute settings from the group's member list
                    presentationState.group!!.users.firstOrNull { it.userCode == currentUser.userCode }?.let { self ->
                        presentationState.isDisableAudio.value = self.isDisableAudio
                        presentationState.isDisableVideo.value = self.isDisableVideo
                        presentationState.isDisableNotification.value = self.isDisableNotification
                    }
                }
                // The online-users list fades in only for groups while the header is expanded. The
                // fade uses the same medium tween as the other header transitions.
                AnimatedVisibility(
                    visible = presentationState.type == 1 && isExpanded,
                    enter = fadeIn(animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Medium)),
                    exit = fadeOut(animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Medium))
                ) {
                    // ChatOnlineUsersAnimatedContent also returns a function that takes the
                    // visibility scope, and it receives the current user along with the state.
                    ChatOnlineUsersAnimatedContent(presentationState, currentUser)(this)
                }
            }
        }
    }
}

/** The parent group, then the sub- and sibling groups: each row closes the menu and opens its group. */
@Composable
private fun groupMenuItems(
    presentationState: ChatPresentationState,
    onGroupSelected: (UserGroupResponse) -> Unit,
    collapse: () -> Unit,
) {
    (listOfNotNull(presentationState.parentGroup) + presentationState.subgroupsAndBrotherGroup.filterNotNull()).forEach { group ->
        FcDropdownMenuItem(
            text = { Text(text = group.groupName, color = MaterialTheme.colorScheme.onSurface) },
            onClick = {
                collapse()
                onGroupSelected(group)
            },
        )
    }
}
