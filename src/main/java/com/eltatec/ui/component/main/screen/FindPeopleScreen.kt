/*
 * Renders the find-people panel, which switches between a nearby-people list and an id search over
 * a card import, plus the action column shown for one discovered person. FindPeopleScreen builds a
 * snapshot from the view model's current page and nearby data, hands it to the presentation object
 * inside an effect, then draws whatever that presentation reports as displayed, fading controls
 * and content by its visibility flags. While the panel page is not active, the last presented
 * values are held in local state, so the panel keeps its look instead of blanking.
 * DiscoveredPersonActions shows an avatar and name beside actions that depend on whether the
 * person is the signed-in user and whether a cached user exists for the code.
 */
package com.eltatec.ui.component.main.screen

import android.animation.ValueAnimator
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.AvatarActionMenu
import com.dalbenex.eltatec.ui.component.common.AvatarActionSection
import com.dalbenex.eltatec.ui.component.common.AvatarName
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.main.CardImportSnapshot
import com.dalbenex.eltatec.ui.component.main.FindPeopleSnapshot
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.FcRoundedAvatarWithBorder
import kotlinx.coroutines.delay

/**
 * Draws the panel from the presentation's state rather than straight from the view model, so every
 * change of content passes through presentation.show before it appears on screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindPeopleScreen(
    model: MainViewModel = viewModel()
) {
    val presentation = model.findPeople.presentation
    // The id page counts as a nearby match as well, so isNearbyMatch is true on both pages and
    // false on every other activity panel page.
    val isIdSearch = model.activityPanelPage == ActivityPanelPage.SearchID
    val isNearbyMatch = model.activityPanelPage in
        arrayOf(ActivityPanelPage.SearchNearby, ActivityPanelPage.SearchID)
    // Reads the system animator setting; when animations are off, alpha changes snap and
    // presentation.show is told to reduce motion.
    val disableAnimations = !ValueAnimator.areAnimatorsEnabled()
    // The session is enabled only on the nearby page while not closing, and the Boolean it returns
    // decides below whether the nearby list or the permission content is chosen.
    val nearbyVisible = NearbySearchSession(
        model = model,
        enabled = isNearbyMatch && !isIdSearch && !presentation.closing
    )
    // The content key is picked in order: on the id page it is "card" whatever the nearby state;
    // otherwise "permission" if the session is not visible, "loading" if the list is empty, and
    // "nearby" once at least one person is present.
    val snapshot = FindPeopleSnapshot(
        content = when {
            isIdSearch -> "card"
            !nearbyVisible -> "permission"
            model.nearbyUserItems.isEmpty() -> "loading"
            else -> "nearby"
        },
        people = model.nearbyUserItems.toList(),
        selected = if (nearbyVisible) model.findPeople.selectedNearby else null,
        card = if (isIdSearch) model.cardImport.snapshot else CardImportSnapshot()
    )
    // Restarts whenever the snapshot, the page match or the animator setting compares unequal; on
    // pages other than the two search pages the effect does nothing, so the presentation is left
    // as it was.
    LaunchedEffect(snapshot, isNearbyMatch, disableAnimations) {
        if (isNearbyMatch) {
            presentation.show(
                snapshot = snapshot,
                scope = model.viewModelScope,
                reduceMotion = disableAnimations,
                stageMillis = FcMotion.smallMovementDurationMillis.toLong()
            )
        }
    }
    // These remembered copies feed the fallbacks below when the page is not active.
    var visibleSnapshot by remember { mutableStateOf(presentation.displayed) }
    var controlsVisible by remember { mutableStateOf(presentation.controlsVisible) }
    var contentVisible by remember { mutableStateOf(presentation.contentVisible) }
    // Remember the last presented state so it can be kept while the page is not active
    SideEffect {
        // Copies are taken only while the page is active, so leaving it freezes the last displayed
        // snapshot and visibility flags.
        if (isNearbyMatch) {
            visibleSnapshot = presentation.displayed
            controlsVisible = presentation.controlsVisible
            contentVisible = presentation.contentVisible
        }
    }
    // Falls back to the frozen snapshot whenever the presentation currently has nothing displayed.
    val activeSnapshot = presentation.displayed ?: visibleSnapshot
    // Content accepts input only on an active page with no transition or close running; otherwise
    // semantics are cleared and an overlay absorbs touches.
    val interactive = isNearbyMatch && !presentation.transitioning && !presentation.closing
    // The target follows the live presentation flag on an active page and the frozen copy
    // otherwise, so moving away does not fade the controls out.
    val controlAlpha by animateFloatAsState(
        targetValue = if (if (isNearbyMatch) {
                presentation.controlsVisible
            } else {
                controlsVisible
            }
        ) 1f else 0f,
        animationSpec = if (disableAnimations) {
            // snap() jumps straight to the target without easing.
            snap()
        } else {
            FcMotion.springSpec(FcMotion.Movement.Small)
        },
        label = "findPeopleControls"
    )
    // The same choice as for the controls, applied to the content: live flag while the page is
    // active, frozen copy after it.
    val contentAlpha by animateFloatAsState(
        targetValue = if (if (isNearbyMatch) {
                presentation.contentVisible
            } else {
                contentVisible
            }
        ) 1f else 0f,
        animationSpec = if (disableAnimations) {
            snap()
        } else {
            FcMotion.springSpec(FcMotion.Movement.Small)
        },
        label = "findPeopleContent"
    )

    // Turns off the ripple for everything inside; the clickables below also pass a null
    // indication, so taps give no visual press feedback.
    CompositionLocalProvider(LocalRippleConfiguration provides null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(FcSpacing.loose),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.graphicsLayer { alpha = controlAlpha },
                horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both tabs are enabled only while controls are shown on an active page and no
                // close is running; the selected tab is bold at full alpha and the other sits at
                // half alpha.
                FindPeopleAction(
                    text = stringResource(R.string.chat_home_nearby_people),
                    enabled = isNearbyMatch && presentation.controlsVisible && !presentation.closing,
                    selected = !isIdSearch,
                    color = FcColors.onBackground.copy(alpha = if (!isIdSearch) 1f else 0.5f),
                    onClick = { model.showFindPeopleNearby() }
                )
                Text(
                    text = "|",
                    color = FcColors.onBackground.copy(alpha = 0.25f)
                )
                FindPeopleAction(
                    text = stringResource(R.string.chat_friends_id_search),
                    enabled = isNearbyMatch && presentation.controlsVisible && !presentation.closing,
                    selected = isIdSearch,
                    color = FcColors.onBackground.copy(alpha = if (isIdSearch) 1f else 0.5f),
                    onClick = { model.showFindPeopleIdSearch() }
                )
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // Fades the whole content area by contentAlpha and hides it from accessibility
                // while it is not interactive.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = contentAlpha }
                        .then(
                            if (!interactive) {
                                Modifier.clearAndSetSemantics {}
                            } else {
                                Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    activeSnapshot?.let {
                        // Only the "card" key picks the id layout; "permission", "loading" and
                        // "nearby" all go to NearbyPeopleContent, which receives the whole
                        // snapshot.
                        if (it.content == "card") {
                            // The id page: a field to look a user up by id, over the card import.
                            Column(Modifier.fillMaxSize()) {
                                // Receives isIdSearch rather than the snapshot, so it follows the
                                // live page even while a frozen card snapshot is being shown.
                                Box(Modifier.height(64.dp)) { SearchByIDScreen(isShow = isIdSearch) }
                                Box(Modifier.weight(1f)) {
                                    CardImportScreen(
                                        snapshot = it.card,
                                        enabled = interactive,
                                        main = model
                                    )
                                }
                            }
                        } else {
                            NearbyPeopleContent(
                                snapshot = it,
                                model = model,
                                enabled = interactive
                            )
                        }
                    }
                }
                // Drawn after the content so it sits on top; it has an empty click handler and no
                // semantics, so taps during a transition stop here and screen readers skip it.
                if (!interactive) {
                    // Swallows touches while the content is not interactive
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clickable(
                                interactionSource = remember {
                                    MutableInteractionSource()
                                },
                                indication = null,
                                onClick = {}
                            )
                            .clearAndSetSemantics {}
                    )
                }
            }
            // Uses the same enable rule as the tabs and fades with them; the handler is built by
            // MainScreenAction from the model and the animator setting.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .graphicsLayer { alpha = controlAlpha }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = isNearbyMatch && presentation.controlsVisible && !presentation.closing,
                        onClick = MainScreenAction(model, disableAnimations)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = stringResource(R.string.hide_keyboard),
                    tint = FcColors.onBackground.copy(alpha = 0.5f),
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    }
}

/**
 * A text button whose tap target is at least 44dp tall, with the press indication turned off.
 */
@Composable
@JvmName("FindPeopleAction")
fun FindPeopleAction(
    text: String,
    enabled: Boolean = true,
    selected: Boolean = false,
    color: Color = FcColors.onBackground,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = text,
            color = color.copy(alpha = color.alpha * if (enabled) 1f else 0.5f),
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * Used for a person found nearby or by lookup; revealsInStages delays showing the action column,
 * and model.findPeople supplies the resolving and error state shown beneath the actions.
 */
@Composable
fun DiscoveredPersonActions(
    code: String,
    nickname: String,
    avatar: String,
    userId: Int,
    existingUser: User? = null,
    onAvatarClick: (() -> Unit)? = null,
    model: MainViewModel = viewModel(),
    revealsInStages: Boolean = false
) {
    val state = model.findPeople
    val cachedUser = model.findUserByCode(code)
    // Keyed by code and userId, so showing another person resets visibility; it starts true when
    // there is no staged reveal.
    var actionsVisible by remember(code, userId) { mutableStateOf(!revealsInStages) }
    LaunchedEffect(code, userId) {
        // The cascade delay is applied only when staging is asked for and system animations are
        // on; in every case the effect ends by making the actions visible.
        if (revealsInStages && ValueAnimator.areAnimatorsEnabled()) {
            delay(FcMotion.cascadeDelayMillis.toLong())
        }
        actionsVisible = true
    }
    // The id check needs userId > 0, so an unset id such as 0 never matches the signed-in user's
    // id; a matching code alone is still enough.
    val isCurrentUser = code == model.observableUser.userCode
        || (userId > 0 && userId == model.observableUser.id)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(FcSpacing.loose)
    ) {
        Column(
            modifier = Modifier.width(64.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A blank avatar string gets a plain person icon, labelled with the nickname for
            // accessibility, in place of the bordered image.
            if (avatar.isBlank()) {
                IconButton(onClick = { onAvatarClick?.invoke() }) {
                    Icon(
                        imageVector = Icons.Rounded.Person,
                        contentDescription = nickname
                    )
                }
            } else {
                FcRoundedAvatarWithBorder(
                    avatarUrl = avatar,
                    size = 64.dp,
                    onClick = { onAvatarClick?.invoke() }
                )
            }
            AvatarName(
                name = nickname,
                modifier = Modifier.fillMaxWidth(),
                style = LocalTextStyle.current
            )
        }
        // Stays in the layout while hidden, revealed by staggeredAppearance and kept out of
        // accessibility until actionsVisible turns true.
        Column(
            modifier = Modifier
                .weight(1f)
                .staggeredAppearance(actionsVisible, staggerIndex = 0)
                .then(
                    if (!actionsVisible) {
                        Modifier.clearAndSetSemantics {}
                    } else {
                        Modifier
                    }
                ),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight)
        ) {
            // No actions are offered for the signed-in user or for a blank code; the progress and
            // error rows below still show in those cases.
            if (!isCurrentUser && !code.isBlank()) {
                // Remark needs the cached user object for editMemo, so it appears only when
                // findUserByCode found one.
                cachedUser?.let {
                    FindPeopleAction(
                        text = stringResource(R.string.remark),
                        onClick = { model.editMemo(it) }
                    )
                }
                // Disabled while a lookup is resolving, so add-friend cannot be tapped again
                // before the current resolution finishes.
                FindPeopleAction(
                    text = stringResource(R.string.add_friend),
                    enabled = !state.resolving,
                    onClick = {
                        model.openFriendChat(code, existingUser)
                    }
                )
                // Send message is always listed, and wave and barrage are added only with a cached
                // user, e.g. an uncached code yields a single menu entry.
                val menuItems = buildList {
                    add(
                        Pair(
                            AvatarActionSection.Communication,
                            R.string.send_message
                        )
                    )
                    if (cachedUser != null) {
                        add(
                            Pair(
                                AvatarActionSection.Interaction,
                                R.string.wave
                            )
                        )
                        add(
                            Pair(
                                AvatarActionSection.Notification,
                                R.string.barrage_friend
                            )
                        )
                    }
                }
                // Each entry wraps a FindPeopleAction in an AvatarActionMenu for its section, and
                // tapping the text calls the openMenu callback that the menu supplies.
                menuItems.forEach { (section, label) ->
                    AvatarActionMenu(
                        userCode = code,
                        section = section
                    ) { openMenu ->
                        FindPeopleAction(
                            text = stringResource(label),
                            onClick = openMenu
                        )
                    }
                }
            }

            if (state.resolving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp)
                )
            }
            // The error is held as a string resource id and is resolved to text here.
            state.error?.let { errorTextRes ->
                Text(
                    text = stringResource(errorTextRes)
                )
            }
        }
    }
}
