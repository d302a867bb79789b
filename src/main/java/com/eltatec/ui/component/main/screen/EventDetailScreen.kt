/*
 * Builds the event detail screen: a gradient header holding a ribbon menu, over a body that
 * animates between the pages of one event. EventDetailScreen reads the current event code from
 * MainViewModel and picks the page for it. It passes participants only when the cached participant
 * list belongs to that same event. EventDetailRibbonActions, drawn as the header, lists pages via
 * getPageTitleResId and offers chat, join or leave, edit, share and filter actions that call into
 * MainViewModel and PlanetViewModel. Both composables take their view models from the same
 * LocalViewModelStoreOwner, so they share one instance of each class.
 */
package com.eltatec.ui.component.main.screen

import android.content.Intent
import androidx.annotation.StringRes
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.ViewModelStoreOwner
import com.dalbenex.eltatec.ui.component.chat.ChatTask
import com.dalbenex.eltatec.ui.component.main.screen.RibbonActionLabel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.FcAnimatedMenuSection
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.EventDeepLink
import com.dalbenex.eltatec.ui.component.main.EventPageIndex
import com.dalbenex.eltatec.ui.component.main.screen.EventPageContent
import com.dalbenex.eltatec.ui.component.main.screen.RibbonActionMenu
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.layout.CompoundRibbonIndexMenu
import com.dalbenex.eltatec.ui.component.main.layout.RibbonPageMenuItem
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader
import kotlinx.coroutines.delay
import java.net.URI

@Composable
fun EventDetailRibbonActions() {
    // The cast throws when no ViewModelStoreOwner is provided, so this composable must run under
    // one.
    val planetViewModel: PlanetViewModel = viewModel(LocalViewModelStoreOwner.current as ViewModelStoreOwner)
    val viewModel: MainViewModel = viewModel(LocalViewModelStoreOwner.current as ViewModelStoreOwner)
    val user by viewModel.userState.collectAsState()
    // ChatTask gets this State rather than the user value, so a click reads the latest user even
    // if it fires after later recompositions.
    val currentUser = rememberUpdatedState(user)
    val context = LocalContext.current
    val eventDetail = viewModel.eventDetail
    val code = eventDetail.eventCode
    val isHost = eventDetail.userCode == user.userCode
    // && binds tighter than ||, so a host always counts as a participant. Anyone else counts only
    // if the cached participant list is for this event code and contains their user code.
    val isParticipant = isHost ||
        viewModel.eventParticipant.eventCode == code &&
        viewModel.eventParticipant.participantUsers.any { it.userCode == user.userCode }
    // Keyed on eventDetail, so opening another event starts from that event's own availability
    // instead of the previous flag.
    val participationOpen = remember(eventDetail) {
        mutableStateOf(eventDetail.isParticipationAvailable())
    }
    // Re-evaluate availability once the participation window has closed
    LaunchedEffect(eventDetail) {
        participationOpen.value = eventDetail.isParticipationAvailable()
        val endTime = eventDetail.participationEndTime()
        if (endTime != null) {
            // Example: an end 90 seconds away waits 90000 ms and then rechecks. An end already
            // passed gives a negative difference, which is raised to 1 ms so the recheck runs at
            // once.
            val millis = (endTime.toEpochMilli() - System.currentTimeMillis()).coerceAtLeast(1L)
            delay(millis)
            participationOpen.value = eventDetail.isParticipationAvailable()
        }
    }

    // The shown page is looked up per event code, so each event keeps its own selected page.
    val eventIndex = viewModel.pageForCode(code)
    // The "things to know" page is only listed when the event has visible play notices
    val orderedPages = EventPageIndex.entries.filter { index ->
        index != EventPageIndex.THINGS_TO_KNOW || !eventDetail.playNotice?.visibleItems.isNullOrEmpty()
    }
    // key(code) discards the remembered menu and join state when the event changes, so a filter
    // section left open for one event starts closed for the next.
    key(code) {
        val menuExpanded = remember { mutableStateOf(false) }
        val currentLabel = stringResource(getPageTitleResId(eventIndex))
        // Labels are built in the same order as orderedPages, so the hidden things-to-know page is
        // also absent here.
        val menuLabels = orderedPages.map { index -> stringResource(getPageTitleResId(index)) }

        CompoundRibbonIndexMenu(
            text = currentLabel,
            allTexts = menuLabels,
            indexMenu = { dismiss ->
                orderedPages.forEach { index ->
                    RibbonPageMenuItem(
                        text = stringResource(getPageTitleResId(index)),
                        selected = index == eventIndex,
                        onClick = {
                            viewModel.switchEventPage(code, index)
                            dismiss()
                        },
                    )
                }
            },
            actionsMenu = { dismiss ->
                if (eventDetail.isChapterActivity() && isParticipant) {
                    // Chapters are offered only for chapter activities, and only to participants
                    // (hosts included).
                    FcDropdownMenuItem(
                        text = { Text(stringResource(R.string.view_chapters)) },
                        onClick = { dismiss(); viewModel.openChapters(code) }
                    )
                }
                FcDropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.event_chat))
                    },
                    onClick = {
                        dismiss()
                        if (isParticipant) {
                            // Messages are marked read before the chat opens; a missing user code
                            // is sent as an empty string.
                            viewModel.markMessagesRead()
                            viewModel.openEventChat(code, user.userCode ?: "")
                        } else {
                            // Non-participants still see the chat item, but clicking it calls
                            // chatNeedParticipant instead of opening the chat.
                            viewModel.chatNeedParticipant()
                        }
                    },
                    enabled = true,
                )
                // Join, or once joined leave (the planet lets the event go, as the Filter's item
                // does): ChatTask kind 2 sends it by its rules, then the participants are asked again.
                val joined = remember(isParticipant) { mutableStateOf(isParticipant) }
                FcDropdownMenuItem(
                    text = { RibbonActionLabel(eventDetail, true, joined) },
                    onClick = {
                        dismiss()
                        if (joined.value) planetViewModel.leaveEvent(code, user.userCode ?: "")
                        ChatTask({}, viewModel, code, joined.value, currentUser)()
                        viewModel.refreshEventParticipant(code)
                    },
                    enabled = !isHost && participationOpen.value,
                )
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.edit)) },
                    onClick = { dismiss(); viewModel.edit() }
                )
                val safeCode = code.trim().takeIf { EventDeepLink.isValidCode(it) }
                val shareUrl = safeCode?.let {
                    // Example: a valid code "ab12" gives an https URL whose path is /event/ab12.
                    // The multi-argument URI constructor quotes illegal path characters, and
                    // toASCIIString encodes any non-ASCII ones. An invalid code leaves shareUrl
                    // null, and no share item appears.
                    URI("https", "www.cafe-share.example", "/event/$it", null).toASCIIString()
                }
                if (shareUrl != null) {
                    // Read here because stringResource is composable and cannot be called inside
                    // the non-composable semantics block below.
                    val shareLabel = stringResource(R.string.share)
                    FcDropdownMenuItem(
                        text = { Text(stringResource(R.string.share)) },
                        onClick = {
                            dismiss()
                            val chooser = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                // The event content goes in as the subject and the URL as the body
                                // text.
                                putExtra(Intent.EXTRA_SUBJECT, eventDetail.eventContent)
                                putExtra(Intent.EXTRA_TEXT, shareUrl)
                            }
                            context.startActivity(
                                Intent.createChooser(chooser, null).apply {
                                    // Lets startActivity work when the context is not an Activity,
                                    // which requires a new task.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            )
                        },
                        modifier = Modifier.semantics { contentDescription = shareLabel }
                    )
                }
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.filter)) },
                    onClick = { menuExpanded.value = !menuExpanded.value },
                    trailingIcon = {
                        Icon(
                            if (menuExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                            contentDescription = null,
                        )
                    },
                )
                FcAnimatedMenuSection(expanded = menuExpanded.value) {
                    // Gets the same menuExpanded state and a fresh collection of the user state.
                    RibbonActionMenu(dismiss, viewModel, planetViewModel, code, menuExpanded, viewModel.userState.collectAsState())
                    // Unlike the join item above, this always calls leaveEvent and always passes
                    // true to ChatTask, whatever the joined flag says.
                    FcDropdownMenuItem(
                        text = { Text(stringResource(R.string.leave_event)) },
                        onClick = {
                            menuExpanded.value = false
                            dismiss()
                            planetViewModel.leaveEvent(code, user.userCode ?: "")
                            ChatTask({}, viewModel, code, true, currentUser)()
                            viewModel.refreshEventParticipant(code)
                        },
                    )
                }
            },
            onDismiss = { menuExpanded.value = false }
        )
    }
}

@Composable
fun EventDetailScreen() {
    val viewModel: MainViewModel = viewModel(LocalViewModelStoreOwner.current as ViewModelStoreOwner)
    val eventCode = viewModel.eventDetail.eventCode
    val eventIndex = viewModel.pageForCode(eventCode)
    // A participant list cached for another event is replaced by an empty list, so one event's
    // participants never show under another.
    val participants = if (viewModel.eventParticipant.eventCode == eventCode) {
        viewModel.eventParticipant.participantUsers
    } else {
        emptyList()
    }
    ScreenWithGradientHeader(
        horizontalPadding = FcSpacing.tight,
        header = { EventDetailRibbonActions() },
    ) { contentPadding ->
        BlurReplaceAnimatedContent(
            targetState = eventIndex,
            label = "eventPage",
            initialScale = 1f,
        ) { keyState ->
            EventPageContent(
                page = keyState,
                topPadding = contentPadding,
                participants = participants,
                eventId = eventCode,
                model = viewModel,
            )
        }
    }
}

@StringRes
fun getPageTitleResId(index: EventPageIndex): Int {
    // The when is exhaustive over EventPageIndex, so a new entry will not compile until it is
    // given a title here; the overview page uses the post string.
    return when (index) {
        EventPageIndex.OVERVIEW -> R.string.post
        EventPageIndex.THINGS_TO_KNOW -> R.string.things_to_know
        EventPageIndex.PARTICIPANTS -> R.string.participants
    }
}

/**
 * Enter grows the screen from zero scale with a small bouncy spring while it fades in over a
 * tween.
 */
val EventDetailEnterTransition: EnterTransition =
    scaleIn(FcMotion.smallBouncySpringSpec(), 0f) + fadeIn(FcMotion.tweenSpecWithDefaults())
/**
 * Exit shrinks back to zero scale with a small-movement spring while fading out over the same kind
 * of tween.
 */
val EventDetailExitTransition: ExitTransition =
    scaleOut(FcMotion.springSpecWithDefaults(FcMotion.Movement.Small), 0f) + fadeOut(
        FcMotion.tweenSpecWithDefaults()
    )
