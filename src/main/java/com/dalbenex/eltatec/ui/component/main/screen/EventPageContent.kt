/*
 * Renders one page of an event's detail view, chosen by a page index: the overview page hands off
 * to a detail box, the things-to-know page shows a scrolling notice section, and every other page
 * shows participants. The participant page keeps its own observable list of animated entries,
 * seeded once per event id and reconciled with incoming participants by a coroutine effect. A
 * second effect hands the grid's scroll state and that list to a collector. Each page reserves the
 * top inset and pads the bottom by at least the visible drawer height.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.ScrollTransitionContainer
import com.dalbenex.eltatec.ui.component.common.rememberStaggeredAppearanceReveal
import com.dalbenex.eltatec.ui.component.common.rememberVerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.EventPageIndex
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.readableSideInset
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.eltatec.ui.component.main.screen.AnimatedEventParticipant
import com.eltatec.ui.component.main.screen.drawerVisibleHeight
import com.eltatec.ui.component.main.screen.ExperiencePlayNoticeSection

/**
 * Content of a single page of the event detail screen.
 */
@Composable
internal fun EventPageContent(
    page: EventPageIndex,
    topPadding: Dp,
    participants: List<User>,
    eventId: String,
    model: MainViewModel,
) {
    // Any index other than OVERVIEW and THINGS_TO_KNOW falls to the participant branch.
    when (page) {
        // Only the horizontal inset is applied as padding here; the top inset goes to the detail
        // box as topInset instead.
        EventPageIndex.OVERVIEW -> BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = readableSideInset(FcSpacing.tight),
                ),
        ) {
            EventDetailContentBox(viewModel = model, topInset = topPadding)

        }

        EventPageIndex.THINGS_TO_KNOW -> {
            // Padding comes after verticalScroll, so it belongs to the scrolled content, and the
            // drawer-height bottom padding lets the last content scroll clear of the drawer.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = readableSideInset(FcSpacing.loose),
                        top = topPadding + FcSpacing.loose,
                        end = readableSideInset(FcSpacing.loose),
                        bottom = drawerVisibleHeight() + FcSpacing.loose,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ExperiencePlayNoticeSection(model.eventDetail.playNotice)
            }
        }

        else -> {
            // The empty message is centered in the space between the top inset and the visible
            // drawer, not in the whole page.
            if (participants.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(
                            top = topPadding,
                            bottom = drawerVisibleHeight() + FcSpacing.tight,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(R.string.participants_empty),
                            style = FcTextStyle.NORMAL.textStyle(),

                            color = FcColors.muted,
                        )
                    }
                }
            } else {
                // The grid receives the scaled size as a plain dp number through .value.
                val profileAvatarSize = scaledDimension(45.dp)
                // One grid state is shared by the removal effect below and the grid itself.
                val scrollState = rememberLazyGridState()
                val viewport = rememberVerticalScrollTransitionViewport()
                // Rebuilt only when the event changes; later updates are synced below.
                val animatedParticipants = remember(eventId) {
                    // Every initial participant is wrapped with a second argument of true.
                    mutableStateListOf<AnimatedEventParticipant>().apply {
                        participants.forEach { participant ->
                            add(AnimatedEventParticipant(participant, true))
                        }
                    }
                }
                // The effect below restarts only when this list of triples differs by equality, so
                // only code, nickname and avatar URL changes (or a reorder) trigger a sync; for
                // example, re-emitting the same users in the same order does nothing, while one
                // renamed user reruns it.
                val participantSignature = participants.map {
                    Triple(it.userCode, it.nickname, it.avatarImageUrl)
                }
                LaunchedEffect(participantSignature) {
                    // The mutable list is updated inside the effect, after composition, instead of
                    // being rebuilt.
                    syncParticipants(
                        fresh = participants,
                        animated = animatedParticipants,
                    )

                }
                val appearanceReveal = rememberStaggeredAppearanceReveal()

                // The list instance only changes with eventId, so this collector restarts per
                // event or per new grid state.
                LaunchedEffect(animatedParticipants, scrollState) {
                    scrollState.collectRemovedParticipants(
                        animated = animatedParticipants,
                    )

                }

                // Content padding adds twice the tight spacing at top and bottom, while the insets
                // use only topPadding and drawer height plus one tight; if tight were 8.dp,
                // content would start 16.dp below topPadding. EventDetailGridContent returns a
                // function that is invoked with the container's grid modifier and padding.
                ScrollTransitionContainer(
                    viewport = viewport,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = FcSpacing.loose,
                        end = FcSpacing.loose,
                        top = topPadding + FcSpacing.tight * 2,
                        bottom = drawerVisibleHeight() + FcSpacing.tight * 2,
                    ),
                    topInset = topPadding,
                    bottomInset = drawerVisibleHeight() + FcSpacing.tight,
                ) { gridModifier, gridPadding ->
                    EventDetailGridContent(
                        baseSize = profileAvatarSize.value,
                        gridState = scrollState,
                        participants = animatedParticipants,
                        viewport = viewport,
                        revealed = appearanceReveal,
                    )(gridModifier, gridPadding)
                }

            }
        }
    }
}
