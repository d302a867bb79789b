/*
 * Renders the activity panel one page at a time and cross-fades between pages with
 * BlurReplaceAnimatedContent. The page comes from the panelPage argument, or from MainViewModel
 * when that argument is null. The locked flag decides whether a page shows its full content or a
 * collapsed form: on Start it reveals and enables the menu entries, on the search page it swaps a
 * faded label for the people finder, and on the composer pages it drives ComposerPanelCrossfade.
 * Entries, labels and page callbacks move the panel by calling showActivityPanelPage on the shared
 * MainViewModel, which changes the page shown here. Composer state is saved per page key in a
 * SaveableStateHolder and removed by an effect once the view model leaves that page, while the
 * shop, purchases and game detail pages share a PlanetViewModel scoped to the hosting activity.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerHost
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.tabRowTextColor
import com.dalbenex.eltatec.ui.component.theme.textStyle

/**
 * The first eight parameters are passed unchanged to SquareCreateScreen on both composer pages,
 * and every other page ignores them.
 */
@Composable
@JvmName("CreateScreen_sNN4q2k")
fun CreateScreen(
    dynamicLayout: DynamicLayout,
    paddingX: Dp,
    paddingY: Dp,
    selfChannelListAll: List<Channel>,
    channelCode: String,
    onAction: (String) -> Unit = {},
    onChange: (Int) -> Unit = {},
    locked: Boolean = false,
    /** Overrides the view model's panel page when non-null. */
    panelPage: ActivityPanelPage? = null,
    // Holds the saved composer state of each composer page key.
    stateHolder: SaveableStateHolder = rememberSaveableStateHolder()
) {
    // Uses the composition's default view model store owner, so ActivityPanelCollapsedLabel gets
    // this same instance when it is called under the same owner.
    val viewModel: MainViewModel = viewModel()
    val hasActivePlanet = viewModel.canOpenActivityPanel()
    // The cast throws ClassCastException unless the current lifecycle owner is MainActivity. The
    // activity then serves as the store owner, so every screen that asks it for a PlanetViewModel
    // gets the same instance.
    val mainActivity = LocalLifecycleOwner.current as MainActivity
    val planetViewModel: PlanetViewModel = viewModel(viewModelStoreOwner = mainActivity)
    // Starts equal to the current page, so the effect's first run never clears the planet post
    // context.
    var previousActivityPanelPage by remember { mutableStateOf(viewModel.activityPanelPage) }

    // Keyed only on the view model's page, so a panelPage override does not trigger it. It runs
    // once on entry and again on each page change. Example: going from ComposePlanetPost to Start
    // clears the post context and removes both saved composer states, while going from Create to
    // ComposePlanetPost removes only the Create page's state.
    LaunchedEffect(viewModel.activityPanelPage) {
        // Clear the planet post context when the panel leaves ComposePlanetPost.
        if (previousActivityPanelPage == ActivityPanelPage.ComposePlanetPost &&
            viewModel.activityPanelPage != ActivityPanelPage.ComposePlanetPost
        ) {
            viewModel.clearPlanetPostContext()
        }
        // Drop saved composer state of pages that are no longer shown.
        if (viewModel.activityPanelPage != ActivityPanelPage.Create) {
            stateHolder.removeState("square_composer")
        }
        if (viewModel.activityPanelPage != ActivityPanelPage.ComposePlanetPost) {
            stateHolder.removeState("content_composer_planet_context")
        }
        // Must run last, so that the next page change is compared against this page.
        previousActivityPanelPage = viewModel.activityPanelPage
    }

    // The override takes precedence over the view model. SearchID is folded into SearchNearby, so
    // a switch between those two yields the same target state and plays no transition.
    val rawActivityPanelPage = panelPage ?: viewModel.activityPanelPage
    val activityPanelPage = if (rawActivityPanelPage == ActivityPanelPage.SearchID) {
        ActivityPanelPage.SearchNearby
    } else {
        rawActivityPanelPage
    }

    BlurReplaceAnimatedContent(
        targetState = activityPanelPage,
        label = "activityPanelPageTransition",
    ) { page ->
        when (page) {
            ActivityPanelPage.Start -> {
                // Touching the collapsed panel activates it unless locked.
                val panelActivityES = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = panelActivityES,
                            indication = null,
                            enabled = !locked
                        ) { viewModel.activateActivityPanelFromCollapsed() }
                        .padding(horizontal = FcSpacing.loose),
                    contentAlignment = Alignment.TopStart
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(scaledDimension(64.dp))
                            .align(Alignment.TopEnd),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        AnimatedVisibility(
                            visible = !locked,
                            enter = fadeIn(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)),
                            exit = fadeOut(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium))
                        ) {
                        }
                    }
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(FcSpacing.loose, Alignment.CenterVertically)
                    ) {
                        // Entries receive locked as active. While unlocked they stay transparent,
                        // carry no semantics, and taps fall through to the surrounding box. Once
                        // locked they fade in and become clickable, while the box's own click
                        // turns off. Create and Nearby are disabled without an active planet. Each
                        // click shows the page first and then calls setExpanded(false).
                        ActivityPanelEntry(
                            active = locked,
                            index = 0,
                            label = stringResource(R.string.panel_create),
                            enabled = hasActivePlanet,
                            onClick = {
                                viewModel.showActivityPanelPage(ActivityPanelPage.Create)
                                viewModel.setExpanded(false)
                            }
                        )
                        ActivityPanelEntry(
                            active = locked,
                            index = 1,
                            label = stringResource(R.string.panel_nearby),
                            enabled = hasActivePlanet,
                            onClick = {
                                viewModel.showActivityPanelPage(ActivityPanelPage.SearchNearby)
                                viewModel.setExpanded(false)
                            }
                        )
                        // The media entry appears only when a shared manager exists and its items
                        // are non-null and non-empty. A null at either step makes the comparison
                        // false. Unlike the other two entries, it stays enabled whatever
                        // hasActivePlanet is.
                        if (MediaPlayerManager.shared?.items?.isNotEmpty() == true) {
                            ActivityPanelEntry(
                                active = locked,
                                index = 2,
                                label = stringResource(R.string.txt5060),
                                enabled = true,
                                onClick = {
                                    viewModel.showActivityPanelPage(ActivityPanelPage.MediaPlayer)
                                    viewModel.setExpanded(false)
                                }
                            )
                        }
                    }
                }
            }

            ActivityPanelPage.SearchNearby,
            ActivityPanelPage.SearchID -> {
                // When locked, the full people finder is shown. Otherwise a faded label is shown,
                // and tapping it returns the panel to Start.
                if (locked) {
                    FindPeopleScreen()
                } else {
                    ActivityPanelCollapsedLabel(R.string.panel_nearby)
                }
            }

            // The composer is re-keyed whenever the composer session generation changes.
            ActivityPanelPage.ComposePlanetPost -> {
                // Both composer pages render the same SquareCreateScreen with demoMode set and
                // differ only in their saved-state key. Each page therefore keeps its own draft
                // state until the effect above removes it.
                stateHolder.SaveableStateProvider("content_composer_planet_context") {
                    // A new generation disposes and recreates everything inside. State remembered
                    // under the old generation is not restored, even though the holder key is
                    // unchanged.
                    key(viewModel.composerSessionGeneration) {
                        ComposerPanelCrossfade(visible = locked) {
                            SquareCreateScreen(
                                dynamicLayout,
                                paddingX,
                                paddingY,
                                selfChannelListAll,
                                channelCode,
                                onAction,
                                onChange,
                                demoMode = true
                            )
                        }
                    }
                }
            }

            ActivityPanelPage.Create -> {
                // Saved under the key that the effect above removes whenever the view model's page
                // is anything other than Create.
                stateHolder.SaveableStateProvider("square_composer") {
                    key(viewModel.composerSessionGeneration) {
                        ComposerPanelCrossfade(visible = locked) {
                            SquareCreateScreen(
                                dynamicLayout,
                                paddingX,
                                paddingY,
                                selfChannelListAll,
                                channelCode,
                                onAction,
                                onChange,
                                demoMode = true
                            )
                        }
                    }
                }
            }

            ActivityPanelPage.ExperienceShop -> {
                // Opening purchases switches pages inside the panel. Opening a game navigates to
                // its detail destination and calls setPanelExpanded(false). Closing returns to
                // Start and calls setExpanded(false).
                ExperienceShopScreen(
                    viewModel = planetViewModel,
                    onOpenPurchases = {
                        viewModel.showActivityPanelPage(ActivityPanelPage.ExperiencePurchases)
                    },
                    onOpenDetail = { game ->
                        viewModel.navigateTo(NavigationDestination.ExperienceDetail(game.gameId, false))
                        viewModel.setPanelExpanded(false)
                    },
                    onClose = {
                        viewModel.showActivityPanelPage(ActivityPanelPage.Start)
                        viewModel.setExpanded(false)
                    }
                )
            }

            ActivityPanelPage.ExperiencePurchases -> {
                ExperiencePurchasesScreen(
                    viewModel = planetViewModel,
                    onOpenDetail = { game ->
                        viewModel.navigateTo(NavigationDestination.PurchasedAdventureDetail(game.gameId))
                        viewModel.setPanelExpanded(false)
                    }
                )
            }

            ActivityPanelPage.PlanetGameDetail -> {
                PlanetGameDetailContent(viewModel = planetViewModel, main = viewModel)
            }

            ActivityPanelPage.MediaPlayer -> {
                val mediaPlayerContext = LocalContext.current
                // The manager is looked up through MediaPlayerHost with the local context each
                // time this branch recomposes.
                val manager = MediaPlayerHost.obtainManager(mediaPlayerContext)
                // Neither close callback calls setExpanded, unlike the Start menu entries.
                MediaPlayerPanel(
                    manager = manager,
                    locked = locked,
                    onCloseFromShop = {
                        viewModel.showActivityPanelPage(ActivityPanelPage.ExperienceShop)
                    },
                    onCloseToMenu = {
                        viewModel.showActivityPanelPage(ActivityPanelPage.Start)
                    }
                )
            }

            ActivityPanelPage.ExperienceDetail -> {
                // This branch draws nothing itself and only waits for a game to be selected.
                val selectedGame = planetViewModel.experienceSelectedGame
                // Once a game is selected, open its experience detail and show the shop page.
                LaunchedEffect(selectedGame?.gameId) {
                    // Reads the selection again instead of using the captured value. With no
                    // selection it returns, and the effect waits for the id key to change.
                    // Switching to ExperienceShop removes this branch from the content, which ends
                    // the effect.
                    val gameId = planetViewModel.experienceSelectedGame?.gameId ?: return@LaunchedEffect
                    viewModel.navigateTo(NavigationDestination.ExperienceDetail(gameId, false))
                    viewModel.showActivityPanelPage(ActivityPanelPage.ExperienceShop)
                    viewModel.setExpanded(false)
                }
            }
        }
    }
}

/**
 * Shows the label, right aligned, at a quarter of the tab text colour's alpha in a scaled 64 dp
 * row. Tapping anywhere in the row, which shows no ripple, returns the panel to Start.
 */
@Composable
internal fun ActivityPanelCollapsedLabel(labelRes: Int) {
    val viewModel: MainViewModel = viewModel()
    val labelES = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(scaledDimension(64.dp))
            .clickable(
                interactionSource = labelES,
                indication = null
            ) { viewModel.showActivityPanelPage(ActivityPanelPage.Start) }
            .padding(horizontal = FcSpacing.loose),
        contentAlignment = Alignment.CenterEnd
    ) {
        Text(
            text = "${stringResource(labelRes)}",
            color = tabRowTextColor.copy(alpha = 0.25f),
            style = FcTextStyle.BOLD.textStyle()
        )
    }
}

/**
 * Draws one menu row whose opacity is animated rather than its presence, so the row keeps its
 * layout space while hidden.
 */
@Composable
internal fun ActivityPanelEntry(
    active: Boolean,
    index: Int,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Flipped after the first composition, so the target moves from 0 to 1 and the fade plays even
    // when a row is composed while already active.
    var hasAppeared by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { hasAppeared = true }
    // The first row springs in; later rows fade in with a delay that grows with the index.
    val alpha by animateFloatAsState(
        targetValue = if (active && hasAppeared) 1f else 0f,
        animationSpec = if (index == 0) {
            FcMotion.springSpecWithDefaults(FcMotion.Movement.Medium)
        } else {
            // The delay input grows by 82.5 per row before scaleMillisToBpm converts it: index 1
            // gives 82.5 and index 2 gives 165.0.
            FcMotion.tweenSpecWithDefaults(delayMillis = FcMotion.scaleMillisToBpm(index.coerceAtLeast(0) * 82.5))
        },
        label = "activityPanelEntryOpacity"
    )
    val entryES = remember { MutableInteractionSource() }
    Text(
        text = label,
        modifier = Modifier
            .graphicsLayer { this.alpha = alpha }
            .then(
                if (active) {
                    // Active rows become clickable with no indication and still honour enabled.
                    Modifier.clickable(
                        interactionSource = entryES,
                        indication = null,
                        enabled = enabled,
                        onClick = onClick
                    )
                } else {
                    // Inactive rows drop all semantics, so accessibility services skip entries
                    // that are transparent.
                    Modifier.clearAndSetSemantics { }
                }
            ),
        color = tabRowTextColor,
        style = FcTextStyle.BOLD.textStyle().copy(
            fontSize = if (index == 0) 22.sp else 15.sp,
            fontWeight = FcFontWeight.bold,
            lineHeight = if (index == 0) 32.sp else 23.sp
        )
    )
}

// Fades between the composer content (when visible) and an empty placeholder.
@Composable
fun ComposerPanelCrossfade(
    visible: Boolean,
    content: @Composable () -> Unit
) {
    // Both layers share this box and use the same short tween, so during a switch the outgoing and
    // incoming layers overlap while they fade. AnimatedVisibility removes content from composition
    // once its exit fade ends.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)),
            exit = fadeOut(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
        ) {
            content()
        }
        AnimatedVisibility(
            visible = !visible,
            enter = fadeIn(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)),
            exit = fadeOut(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
        ) {
        }
    }
}
