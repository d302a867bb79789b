/*
 * Builds click handlers for several confirm actions on the main screen and, when invoked, runs the
 * one chosen by mode. Each constructor packs its arguments into the same seven generic slots in a
 * fixed order, and invoke casts them back per mode. A slot's meaning therefore differs between
 * modes, and a mode that doesn't match the stored values fails with a cast error. Modes 0, 1 and 3
 * open a chat in the front layer, 2 deletes an encyclopedia entry, 4 opens a map square and 5
 * offers scheduled publishing. Any other mode moves the composer to the series of just-published
 * content.
 */
package com.eltatec.ui.component.main.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.main.ComposerPublicationCompletion
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PersonalPageState
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.ui.component.theme.playOpenSound
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.H3Location
import com.dalbenex.eltatec.utils.LocationCoordinator
import com.dalbenex.eltatec.utils.performHaptic
import java.time.Instant
import kotlin.jvm.internal.Ref

// The mode picks which click handler runs; the fields hold that handler's captured values.
@Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY", "UNUSED_ANONYMOUS_PARAMETER")
class ConfirmClickHandler private constructor(
    private val mode: Int,
    private val viewModel: Any,
    private val chatViewModel: Any,
    private val result: Any,
    private val context: Any,
    private val searchExpanded: Any,
    private val question: Any,
) : Function0<Unit> {

    /**
     * Mode 1 opens a one-to-one chat: user goes in result, sheetVisible in searchExpanded and
     * activity in question.
     */
    constructor(
        viewModel: MainViewModel,
        chatViewModel: ChatViewModel,
        user: User,
        activity: MainActivity,
        context: Context,
        sheetVisible: MutableState<Boolean>,
    ) : this(1, viewModel, chatViewModel, user, context, sheetVisible, activity)

    /**
     * Passes mode through unchanged and is the only way to build mode 0 or the composer branch.
     * Mode 0 expects a UserGroupResponse in result and MutableStates in searchExpanded and
     * question. The composer branch expects a ComposerPublicationCompletion, a PlanetViewModel, a
     * () -> Unit and a ContentItem in chatViewModel, result, searchExpanded and question.
     */
    constructor(
        viewModel: MainViewModel,
        chatViewModel: Any,
        result: Any,
        context: Context,
        searchExpanded: Any,
        question: Any,
        mode: Int,
    ) : this(mode, viewModel, chatViewModel, result, context, searchExpanded, question)

    /**
     * Mode 2 deletes an entry: pageState sits in chatViewModel, section in result, item in
     * context, and the two visibility flags in searchExpanded and question.
     */
    internal constructor(
        pageState: PersonalPageState,
        section: String,
        viewModel: MainViewModel,
        item: UserEncyclopediaItem,
        confirmVisible: MutableState<Boolean>,
        menuVisible: MutableState<Boolean>,
    ) : this(2, viewModel, pageState, section, item, confirmVisible, menuVisible)

    /**
     * Mode 4 opens a square: item sits in viewModel, pack in chatViewModel, onOpen in result,
     * planetViewModel in searchExpanded and square in question.
     */
    constructor(
        item: MapTransitionItem<*>,
        context: Context,
        pack: PlanetPostLayout.Pack,
        onOpen: Function1<Any?, Unit>,
        planetViewModel: PlanetViewModel,
        square: Square,
    ) : this(4, item, pack, onOpen, context, planetViewModel, square)

    /**
     * Mode 5: show, submitting, onPublish and onDismiss fill the first four slots in that order,
     * now goes in searchExpanded and draft in question.
     */
    constructor(
        show: Function1<Any?, Unit>,
        now: MutableState<Instant>,
        draft: MutableState<ScheduledPublishDraft>,
        submitting: MutableState<Boolean>,
        onPublish: Function1<Any?, Unit>,
        onDismiss: Function0<Unit>,
    ) : this(5, show, submitting, onPublish, onDismiss, now, draft)

    /**
     * Mode 3 stores the Ref itself, so the group is read at click time rather than when the
     * handler is built.
     */
    constructor(
        groupRef: Ref.ObjectRef<UserGroupResponse?>,
        activity: MainActivity,
        viewModel: MainViewModel,
        chatViewModel: ChatViewModel,
        context: Context,
        sheetVisible: MutableState<Boolean>,
    ) : this(3, viewModel, chatViewModel, groupRef, context, sheetVisible, activity)

    override fun invoke() {
        when (mode) {
            0 -> {
                // Before opening the group chat, mode 0 collapses the search and clears the
                // question state. Unlike modes 1 and 3, it plays no open sound.
                val mainViewModel = viewModel as MainViewModel
                val chat = chatViewModel as ChatViewModel
                val group = result as UserGroupResponse
                val ctx = context as Context
                (searchExpanded as MutableState<Boolean>).value = false
                (question as MutableState<Any?>).value = null
                // Front-layer content with sign 1 is torn down, remote video first, before the
                // chat target is switched.
                if (mainViewModel.frontLayerContentSign == 1) {
                    chat.clearRemoteVideo()
                    mainViewModel.closeFrontLayerContent()
                }
                mainViewModel.setChatTargetCode(group.groupCode)
                mainViewModel.setChatPresentationState(ChatPresentationState(1, group = group))
                mainViewModel.openFrontLayer(1)
                // Call-state monitoring starts only if READ_PHONE_STATE is already granted.
                // Nothing requests the permission here, and the chat opens either way.
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    mainViewModel.setCallStateMonitoring(true)
                }
                mainViewModel.setChatOpen(true)
            }
            1 -> {
                val mainViewModel = viewModel as MainViewModel
                val chat = chatViewModel as ChatViewModel
                val user = result as User
                val activity = question as MainActivity
                val ctx = context as Context
                (searchExpanded as MutableState<Boolean>).value = false
                if (mainViewModel.frontLayerContentSign == 1) {
                    chat.clearRemoteVideo()
                    mainViewModel.closeFrontLayerContent()
                }
                mainViewModel.setChatTargetCode(user.userCode)
                // The open sound plays after the target is set. The presentation state then uses 0
                // here, where the group modes pass 1.
                playOpenSound(activity)
                mainViewModel.setChatPresentationState(ChatPresentationState(0, user))
                mainViewModel.openFrontLayer(1)
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    mainViewModel.setCallStateMonitoring(true)
                }
                mainViewModel.setChatOpen(true)
            }
            2 -> {
                val pageState = chatViewModel as PersonalPageState
                val section = result as String
                val mainViewModel = viewModel as MainViewModel
                val item = context as UserEncyclopediaItem
                (searchExpanded as MutableState<Boolean>).value = false
                (question as MutableState<Boolean>).value = false
                // Both dialogs are hidden and the section is removed from the open set before the
                // delete call is made.
                pageState.wikiOpenSections.remove(section)
                mainViewModel.userService.deleteUserEncyclopedia(item.id)
            }
            3 -> {
                val groupRef = result as Ref.ObjectRef<UserGroupResponse?>
                val activity = question as MainActivity
                val mainViewModel = viewModel as MainViewModel
                val chat = chatViewModel as ChatViewModel
                val ctx = context as Context
                (searchExpanded as MutableState<Boolean>).value = false
                // If the group is null, the sheet is only collapsed: sound, teardown and chat
                // opening are all skipped.
                val group = groupRef.element
                if (group != null) {
                    playOpenSound(activity)
                    if (mainViewModel.frontLayerContentSign == 1) {
                        chat.clearRemoteVideo()
                        mainViewModel.closeFrontLayerContent()
                    }
                    mainViewModel.setChatTargetCode(group.groupCode)
                    mainViewModel.setChatPresentationState(ChatPresentationState(1, group = group))
                    mainViewModel.openFrontLayer(1)
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        mainViewModel.setCallStateMonitoring(true)
                    }
                    mainViewModel.setChatOpen(true)
                }
            }
            4 -> {
                val item = viewModel as MapTransitionItem<*>
                val ctx = context as Context
                val pack = chatViewModel as PlanetPostLayout.Pack
                val onOpen = result as (PlanetPostLayout.Opening) -> Unit
                val planetViewModel = searchExpanded as PlanetViewModel
                val square = question as Square
                // A click on an item that is being removed does nothing, not even haptic feedback.
                if (!item.isRemoving) {
                    performHaptic(ctx, FcHapticFeedback.Impact)
                    val opening = pack.opening
                    // A pack with an opening hands it to onOpen and skips the sound and square
                    // selection. Otherwise the square is selected before its content is loaded.
                    if (opening != null) {
                        onOpen(opening)
                    } else {
                        SemanticInterfaceSounds.play(ctx, InterfaceSoundCue.Open)
                        planetViewModel.selectSquare(square.id)
                        planetViewModel.loadContent(square.contentCode)
                    }
                }
            }
            5 -> {
                val show = viewModel as (Any?) -> Unit
                val now = searchExpanded as MutableState<Instant>
                val draft = question as State<ScheduledPublishDraft>
                val submitting = chatViewModel as State<Boolean>
                val onPublish = result as Function1<Any?, Unit>
                val onDismiss = context as Function0<Unit>
                // now is refreshed first so the comparison uses the click time, and the new value
                // also reaches other readers of that state.
                now.value = Instant.now()
                // Only offer publishing while the scheduled time is still in the future.
                if (draft.value.time > now.value && !submitting.value) {
                    // A click during submission shows nothing; otherwise show receives an action
                    // that wraps onPublish, onDismiss and the draft state.
                    show(AccessibilityActionOwner(onPublish, 13, onDismiss, draft))
                }
            }
            else -> {
                val mainViewModel = viewModel as MainViewModel
                val completion = chatViewModel as ComposerPublicationCompletion
                val planetViewModel = result as PlanetViewModel
                val ctx = context as Context
                val requestLocation = searchExpanded as () -> Unit
                val item = question as ContentItem
                val current = mainViewModel.composerPublicationCompletion
                // If the completion generation no longer matches the view model's, the click does
                // nothing: a captured generation 3 against a current 4 is ignored.
                if (current != null && current.generation == completion.generation) {
                    // A stale location or a missing location permission counts as no location, and
                    // then no cell is computed.
                    val location = planetViewModel.latestEditableLocation
                        ?.takeIf { !it.isStale() && LocationCoordinator.hasLocationPermission(ctx) }
                    val cell = location?.let { H3Location.toCellAddress(it.latitude, it.longitude, 4) }
                    // Without a cell a toast is shown, and location is requested only when the
                    // permission is missing. A stale fix with permission granted just shows the
                    // toast.
                    if (cell == null) {
                        mainViewModel.showToast(2131952051)
                        if (!LocationCoordinator.hasLocationPermission(ctx)) {
                            requestLocation()
                        }
                    } else if (planetViewModel.canPostInCell(cell, item.contentCode)) {
                        SemanticInterfaceSounds.play(ctx, InterfaceSoundCue.Open)
                        val contentCode = item.contentCode
                        val generation = completion.generation
                        // The completion is read again here, so the reset runs only if the same
                        // generation is still current after the sound call.
                        val latest = mainViewModel.composerPublicationCompletion
                        // Switch the composer to the series of the published content.
                        if (latest != null && latest.generation == generation) {
                            // Composer state is cleared before the series target is set. The
                            // snapshot flags are reset before the panel page changes and the
                            // composer opens and expands.
                            mainViewModel.resetComposer()
                            mainViewModel.pendingComposerDraft = null
                            mainViewModel.clearComposerSelection()
                            mainViewModel.setComposerEditingTarget(null)
                            mainViewModel.composerSeriesTarget = contentCode
                            mainViewModel.composerSession.composerHasReceivedSnapshot = false
                            mainViewModel.composerSession.composerHasAuthoritativeEditingSnapshot = false
                            mainViewModel.activityPanelPage = ActivityPanelPage.ComposePlanetPost
                            mainViewModel.openComposer()
                            mainViewModel.composerPanel.expand()
                        }
                    }
                }
            }
        }
    }
}
