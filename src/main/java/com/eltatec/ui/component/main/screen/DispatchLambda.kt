/*
 * Bundles many small UI callbacks into one Function0 class. Each instance stores a branch number
 * and four untyped captured values, and invoke casts those values to the types that branch expects
 * before acting. Most branches first close a sheet or run a supplied callback, then call
 * MainViewModel or PlanetViewModel, play an interface sound, start a share chooser, or write
 * Compose state. The secondary constructors only reorder arguments into the first, second, third
 * and fourth slots, so a value passed in the wrong slot or with the wrong branch can fail with a
 * ClassCastException inside invoke. Every branch returns Unit except 23, which returns a Triple
 * describing the square pager.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerHost
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerItem
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.common.media.WikiPlaylist
import com.dalbenex.eltatec.ui.component.main.ChannelPageIndex
import com.dalbenex.eltatec.ui.component.main.EventPageIndex
import com.dalbenex.eltatec.ui.component.main.FindPeopleState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.RelationshipPageIndex
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.buildMediaSelectionContext
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.H3Location
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.properties.ReadWriteProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared callback for several screens; [branch] selects which action runs and how the
 * four captured values are interpreted.
 */
class DispatchLambda private constructor(
    private val branch: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?
) : Function0<Any> {

    /**
     * Fixes the branch to 23 and swaps the last two states: revisionState goes to the third slot
     * and activeState to the fourth, which is how branch 23 reads them.
     */
    constructor(
        squarePackingCoordinator: SquarePackingCoordinator,
        pagerState: PagerState,
        activeState: State<*>,
        revisionState: State<*>
    ) : this(23, squarePackingCoordinator, pagerState, revisionState, activeState)

    /**
     * Call sites pass arguments in the order first, third, second, fourth. This overload differs
     * from the next one only in where the MutableState parameter sits, which gives the two
     * overloads distinct signatures.
     */
    constructor(first: Any?, third: Any?, second: MutableState<*>, fourth: Any?, branch: Int) :
        this(branch, first, second, third, fourth)

    /**
     * Call sites pass arguments in the order first, third, fourth, second, with the MutableState
     * last before the branch number.
     */
    constructor(first: Any?, third: Any?, fourth: Any?, second: MutableState<*>, branch: Int) :
        this(branch, first, second, third, fourth)

    /**
     * Generic form: the arguments already arrive in slot order, and the branch number comes last
     * instead of first.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, branch: Int) :
        this(branch, first, second, third, fourth)

    /**
     * Dispatches on branch. Any value outside 0 to 23 falls into the else branch instead of
     * failing.
     */
    override fun invoke(): Any {
        return when (this.branch) {
            // Acts as a one-shot trigger. The flag is set before launching, so repeated taps while
            // the 100 ms animation to 0 runs do nothing. This branch never clears the flag.
            0 -> {
                val coroutineScope = this.first as CoroutineScope
                val mutableState = this.second as MutableState<Boolean>
                val animatable = this.third as Animatable<Float, *>
                val state = this.fourth as State<() -> Unit>
                if (!mutableState.value) {
                    mutableState.value = true
                    coroutineScope.launch {
                        animatable.animateTo(0f, FcMotion.tweenSpecFromMillis(100.0))
                        // The callback is read from the State only after the animation ends, so
                        // whichever lambda is current at that moment runs, not the one current at
                        // the tap.
                        state.value.invoke()
                    }
                }
                Unit
            }
            // Flips the delegated blur flag through the captured property, marks the square
            // content, sets the int state, and then reports the content id to the supplied
            // function, in that order.
            1 -> {
                val gridContentResponse = this.first as GridContentResponse
                val function1 = this.second as (Int) -> Any?
                val readWriteProperty = this.third as ReadWriteProperty<Any?, Boolean>
                val mutableIntState = this.fourth as MutableIntState
                var blurStatus: Boolean by readWriteProperty
                blurStatus = !blurStatus
                gridContentResponse.squareContent.delFlag = 2
                mutableIntState.intValue = 2
                function1.invoke(gridContentResponse.squareContent.id)
                Unit
            }
            // Closes the sheet before switching to the given channel page.
            2 -> {
                val mainViewModel = this.first as MainViewModel
                val mutableState2 = this.second as MutableState<Boolean>
                val str = this.third as String
                val channelPageIndex = this.fourth as ChannelPageIndex
                mutableState2.value = false
                mainViewModel.selectChannelPage(str, channelPageIndex)
                Unit
            }
            // Looks up the content by code and opens it, then selects the user taken from the
            // content item rather than from the looked-up content.
            3 -> {
                val mainViewModel2 = this.first as MainViewModel
                val mutableState3 = this.second as MutableState<Boolean>
                val str2 = this.third as String
                val contentItem = this.fourth as ContentItem
                mutableState3.value = false
                mainViewModel2.openContent(mainViewModel2.findContentByCode(str2))
                mainViewModel2.selectUser(contentItem.userCode)
                Unit
            }
            // Chooses the action from the item's current participation: a participant gets LEAVE
            // and anyone else gets JOIN, both sent with the given code.
            4 -> {
                val planetViewModel = this.first as PlanetViewModel
                val mutableState4 = this.second as MutableState<Boolean>
                val contentItem2 = this.third as ContentItem
                val str3 = this.fourth as String
                mutableState4.value = false
                planetViewModel.performPlanetAction(if (contentItem2.isUserParticipant) PlanetViewModel.PlanetActionType.LEAVE else PlanetViewModel.PlanetActionType.JOIN, str3)
                Unit
            }
            // Runs the supplied callback before switching the event page.
            5 -> {
                val function0 = this.first as Function0<Any?>
                val mainViewModel3 = this.second as MainViewModel
                val str4 = this.third as String
                val eventPageIndex = this.fourth as EventPageIndex
                function0.invoke()
                mainViewModel3.switchEventPage(str4, eventPageIndex)
                Unit
            }
            // The subject is the event content, and the text is that content, a newline, then the
            // fourth value. For content "Picnic" and text "link", the text becomes "Picnic\nlink".
            // The chooser gets no title.
            6 -> {
                val function02 = this.first as Function0<Any?>
                val context = this.second as Context
                val eventResponse = this.third as EventResponse
                val str5 = this.fourth as String
                function02.invoke()
                val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("android.intent.extra.SUBJECT", eventResponse.eventContent).putExtra("android.intent.extra.TEXT", eventResponse.eventContent + '\n' + str5)
                val createChooser = Intent.createChooser(intent, null)
                context.startActivity(createChooser)
                Unit
            }
            // Maps the phase to one of three callbacks. Any other phase value runs none of them.
            7 -> {
                val experiencePrimaryPhase = this.first as ExperiencePrimaryPhase
                val function04 = this.second as Function0<Any?>
                val function05 = this.third as Function0<Any?>
                val function06 = this.fourth as Function0<Any?>
                when (experiencePrimaryPhase) {
                    ExperiencePrimaryPhase.PURCHASE -> function04.invoke()
                    ExperiencePrimaryPhase.START -> function05.invoke()
                    ExperiencePrimaryPhase.CONTINUE -> function06.invoke()
                    else -> {}
                }
                Unit
            }
            // Builds the same share intent as branch 6, but uses the game's name as both subject
            // and first text line.
            8 -> {
                val function03 = this.first as Function0<Any?>
                val context2 = this.second as Context
                val gameCatalogDetail = this.third as GameCatalogDetail
                val str6 = this.fourth as String
                function03.invoke()
                val intent2 = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("android.intent.extra.SUBJECT", gameCatalogDetail.name).putExtra("android.intent.extra.TEXT", gameCatalogDetail.name + '\n' + str6)
                val createChooser2 = Intent.createChooser(intent2, null)
                context2.startActivity(createChooser2)
                Unit
            }
            // Passes all the work to FindPeopleState.perform, with arguments ordered user, view
            // model, then the string.
            9 -> {
                val findPeopleState = this.first as FindPeopleState
                val mainViewModel4 = this.second as MainViewModel
                val str7 = this.third as String
                val user = this.fourth as User
                findPeopleState.perform(user, mainViewModel4, str7)
                Unit
            }
            10 -> {
                // This branch only reads the FloatRef's element and never resets it. Its sign
                // picks the skip direction and its magnitude is compared with the threshold.
                val floatRef = this.first as Ref.FloatRef
                // PointerInputScope implements Density, so the dp-to-px conversion below uses the
                // pointer scope's density.
                val density: Density = this.second as PointerInputScope
                val mediaPlayerManager = this.third as MediaPlayerManager
                val context3 = this.fourth as Context
                // A horizontal swipe of at least 32dp moves to the neighbouring item.
                if (abs(floatRef.element) >= with(density) { 32.dp.toPx() } && mediaPlayerManager.skipEntries(if (floatRef.element < 0.0f) 1 else -1)) {
                    // The sound plays only when skipEntries reports a move. A leftward (negative) drag
                    // skips forward by one and a rightward drag skips back. At density 2.0 the
                    // threshold is 64 px.
                    SemanticInterfaceSounds.play(context3, InterfaceSoundCue.Select)
                }
                Unit
            }
            // Runs the supplied callback, then selects the page using the channel's channelCode.
            11 -> {
                val function07 = this.first as Function0<Any?>
                val mainViewModel5 = this.second as MainViewModel
                val channel = this.third as Channel
                val channelPageIndex2 = this.fourth as ChannelPageIndex
                function07.invoke()
                mainViewModel5.selectChannelPage(channel.channelCode, channelPageIndex2)
                Unit
            }
            // Closes the sheet even when the playlist is empty. In that case nothing else happens:
            // no navigation and no playback.
            12 -> {
                val mainViewModel6 = this.first as MainViewModel
                val mutableState5 = this.second as MutableState<Boolean>
                val context4 = this.third as Context
                val available = this.fourth as WikiPlaylist.Available
                mutableState5.value = false
                val items: List<MediaPlayerItem> = available.items
                if (!items.isEmpty()) {
                    // When the panel already shows Create, ComposePlanetPost or MediaPlayer, the
                    // page is left unchanged, but playback still starts below.
                    if (mainViewModel6.activityPanelPage != ActivityPanelPage.Create && mainViewModel6.activityPanelPage != ActivityPanelPage.ComposePlanetPost && mainViewModel6.activityPanelPage != ActivityPanelPage.MediaPlayer) {
                        // On the Start page with this front-layer value, the page is assigned
                        // directly. In every other case navigateActivityPanel is used.
                        if (mainViewModel6.frontLayerContentSign == 1 && mainViewModel6.activityPanelPage == ActivityPanelPage.Start) {
                            mainViewModel6.activityPanelPage = ActivityPanelPage.MediaPlayer
                        } else {
                            mainViewModel6.navigateActivityPanel(ActivityPanelPage.MediaPlayer)
                        }
                    }
                    // Playback is started through the manager obtained from the given context once
                    // the page decision has been made.
                    MediaPlayerHost.obtainManager(context4).playList(items)
                }
                Unit
            }
            // Always closes the first flag. The second flag is only set, never cleared, and only
            // when the string equals the observed user's code.
            13 -> {
                val str8 = this.first as String
                val mutableState6 = this.second as MutableState<Boolean>
                val mainViewModel7 = this.third as MainViewModel
                val mutableState7 = this.fourth as MutableState<Boolean>
                mutableState6.value = false
                if (str8 == mainViewModel7.observableUser.userCode) {
                    mutableState7.value = true
                }
                Unit
            }
            // Stores the index mapped to the square's contentCode. A missing key stores null. An
            // item that is being removed leaves the state unchanged.
            14 -> {
                val mapTransitionItem = this.first as MapTransitionItem<*>
                val map = this.third as Map<*, *>
                val square = this.fourth as Square
                val mutableState12 = this.second as MutableState<Int?>
                if (!mapTransitionItem.isRemoving) {
                    mutableState12.value = map[square.contentCode] as Int?
                }
                Unit
            }
            // Acts only when the bubble is open, a square post id is selected and equals this
            // square's id, and that square is not collapsing. For selected id 7, square id 7 and
            // collapsing id 7, nothing happens.
            15 -> {
                val planetBubblePresentation = this.first as PlanetBubblePresentation
                val planetViewModel2 = this.second as PlanetViewModel
                val square2 = this.third as Square
                val mainViewModel8 = this.fourth as MainViewModel
                if (planetBubblePresentation.open && planetViewModel2.selectedSquarePostId != null && planetViewModel2.selectedSquarePostId == square2.id && (planetViewModel2.collapsingSquarePostId == null || planetViewModel2.collapsingSquarePostId != square2.id)) {
                    // Clears the planet selection first, then selects the square in MainViewModel
                    // before navigating to the detail route.
                    planetViewModel2.clearSquareSelection()
                    mainViewModel8.selectSquare(square2)
                    mainViewModel8.navigateTo("square_detail_screen")
                }
                Unit
            }
            // Guards against overlapping fetches. The flag is set before fetchSquare and handed to
            // MainScreenCallback together with the two view models. This branch never clears the
            // flag itself.
            16 -> {
                val mainViewModel9 = this.first as MainViewModel
                val square3 = this.third as Square
                val mutableState8 = this.second as MutableState<Boolean>
                val planetViewModel3 = this.fourth as PlanetViewModel
                if (!mutableState8.value) {
                    mutableState8.value = true
                    val mainScreenCallback = MainScreenCallback(planetViewModel3, square3, mainViewModel9, mutableState8)
                    mainViewModel9.fetchSquare(square3.id, true, mainScreenCallback)
                }
                Unit
            }
            // Same lookup as branch 14, but keyed by the check-in's checkinCode.
            17 -> {
                val mapTransitionItem2 = this.first as MapTransitionItem<*>
                val map2 = this.third as Map<*, *>
                val checkinDetail = this.fourth as CheckinDetail
                val mutableState13 = this.second as MutableState<Int?>
                if (!mapTransitionItem2.isRemoving) {
                    mutableState13.value = map2[checkinDetail.checkinCode] as Int?
                }
                Unit
            }
            // A missing location, or one from the default source, only shows the toast and opens
            // no composer.
            18 -> {
                val checkinDetail2 = this.first as CheckinDetail
                val planetViewModel4 = this.second as PlanetViewModel
                val mainViewModel10 = this.third as MainViewModel
                val context5 = this.fourth as Context
                val currentLatestEditableLocation = planetViewModel4.latestEditableLocation
                if (currentLatestEditableLocation == null || currentLatestEditableLocation.isDefaultSource) {
                    AppFeedback.showMessage(context5.getString(R.string.empty_update_location_toast))
                } else {
                    // The composer is opened and targeted at this check-in before the cell check.
                    // A location that yields no cell address keeps that target.
                    mainViewModel10.openComposer(null)
                    mainViewModel10.setComposerSeriesTarget(checkinDetail2.checkinCode)
                    val cellAddress = H3Location.toCellAddress(currentLatestEditableLocation.latitude, currentLatestEditableLocation.longitude, 4)
                    // Only keep the series target when the current location lies in the check-in's cell.
                    if (cellAddress != null && !planetViewModel4.matchesCheckinCell(cellAddress, checkinDetail2.checkinCode)) {
                        mainViewModel10.setComposerSeriesTarget(null)
                    }
                }
                Unit
            }
            // Closes the check-in only when the bubble is open, the selected check-in has this
            // code and it is not collapsing. With no selected check-in the safe call yields null,
            // so nothing is closed unless this check-in's code is also null.
            19 -> {
                val planetBubblePresentation2 = this.first as PlanetBubblePresentation
                val planetViewModel5 = this.second as PlanetViewModel
                val checkinDetail3 = this.third as CheckinDetail
                val context6 = this.fourth as Context
                if (planetBubblePresentation2.open && planetViewModel5.selectedCheckin?.checkinCode == checkinDetail3.checkinCode && planetViewModel5.collapsingCheckinCode != checkinDetail3.checkinCode) {
                    SemanticInterfaceSounds.play(context6, InterfaceSoundCue.Close)
                    planetViewModel5.closeSelectedCheckin()
                }
                Unit
            }
            // Closes the sheet before requesting a selection ticket for an avatar image.
            20 -> {
                val mainViewModel11 = this.first as MainViewModel
                val mutableState9 = this.second as MutableState<Boolean>
                val managedActivityResultLauncher = this.third as ManagedActivityResultLauncher<String, *>
                val mutableState10 = this.fourth as MutableState<Any?>
                mutableState9.value = false
                // requestTicket may return null. In that case no id is stored and the picker is not
                // launched.
                val selection = mainViewModel11.mediaSelections.requestTicket(mainViewModel11.buildMediaSelectionContext(MediaSelectionTarget.Avatar, SelectedMediaKind.Image))
                if (selection != null) {
                    // The ticket id is stored before the picker starts. The launch is filtered to
                    // any image MIME type.
                    mutableState10.value = selection.id
                    managedActivityResultLauncher.launch("image/*")
                }
                Unit
            }
            // Resets the square background to "DEFAULT", plays the select sound, closes the sheet
            // and writes -1 to the int state.
            21 -> {
                val mainViewModel12 = this.first as MainViewModel
                val context7 = this.third as Context
                val mutableState11 = this.second as MutableState<Boolean>
                val mutableIntState2 = this.fourth as MutableIntState
                mainViewModel12.setSquareBackgroundColorWs("DEFAULT")
                SemanticInterfaceSounds.play(context7, InterfaceSoundCue.Select)
                mutableState11.value = false
                mutableIntState2.intValue = -1
                Unit
            }
            // Converts the square page bounds from dp to a pixel size string using the density's
            // scale factor.
            22 -> {
                val mainViewModel13 = this.first as MainViewModel
                val key = this.second as ContentListKey
                val squarePageBounds = this.third as SquarePageBounds
                val density2 = this.fourth as Density
                val unifiedContentService = mainViewModel13.unifiedContentService
                val dp = squarePageBounds.width
                val dp2 = squarePageBounds.height
                val density3 = density2.density
                val renderSize = toPixelSizeString(dp, dp2, density3)
                // A null size leaves the previous default untouched and stores nothing below.
                if (renderSize != null) {
                    // The shared default is updated for any surface, not only square.
                    ContentRenderMeasurements.defaultRenderSize = renderSize
                }
                // The map write is synchronized on the service object, and only keys whose surface
                // is "square" get an entry.
                synchronized(unifiedContentService) {
                    if (key.surface == "square" && renderSize != null) {
                        unifiedContentService.requestIdsByKey.put(key, renderSize)
                    }
                }
                Unit
            }
            // Returns a Triple rather than Unit. The first element pairs the settled page's id
            // with the coordinator's current revision. getOrNull gives a null id when settledPage
            // is past the end of pages, for example page 5 of 3.
            23 -> {
                val squarePackingCoordinator = this.first as SquarePackingCoordinator
                val pagerState = this.second as PagerState
                val state2 = this.third as State<Long?>
                val state3 = this.fourth as State<Boolean>
                val position = SquareReadingPosition(squarePackingCoordinator.pages.getOrNull(pagerState.settledPage)?.id, squarePackingCoordinator.presentationRevision)
                // The second element is whether the pager is scrolling. The third is true only
                // when the active state is true and the revision state is non-null and equal to
                // presentationRevision. For example, active with revision 4 against
                // presentationRevision 5 gives false.
                Triple(position, pagerState.isScrollInProgress,
                    state3.value && state2.value != null && state2.value == squarePackingCoordinator.presentationRevision)
            }
            else -> {
                // Handles every other branch number: runs the callback, then saves the
                // relationship page under the current user's userCode, read from the State at
                // invoke time.
                val function08 = this.first as Function0<Any?>
                val mainViewModel14 = this.second as MainViewModel
                val relationshipPageIndex = this.third as RelationshipPageIndex
                val state4 = this.fourth as State<User>
                function08.invoke()
                mainViewModel14.persistRelationshipPage(state4.value.userCode, relationshipPageIndex)
                Unit
            }
        }
    }
}
