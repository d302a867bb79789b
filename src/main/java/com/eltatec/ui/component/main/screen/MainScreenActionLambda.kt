/*
 * Packs many click handlers into one Function0 class. Each constructor stores up to five captured
 * values in the untyped arg fields and fixes caseIndex. invoke() switches on caseIndex, casts the
 * fields back to the types that case expects, and runs its action. Five constructors pin the case
 * number (1, 2, 5, 6, 9); the other three take caseIndex from the caller, so the caller must put
 * each value in the slot the chosen case reads. Most cases work through MainViewModel or
 * PlanetViewModel and Compose state holders: they flip visibility flags, start service requests,
 * play interface sounds or navigate. Because the casts happen in invoke(), a slot that doesn't
 * match its case fails with ClassCastException on click, not at construction.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.ComponentActivity
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.core.content.ContextCompat

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.data.model.map.UserOnMapItem
import com.dalbenex.eltatec.data.model.websocket.ContentTimeEdit
import com.dalbenex.eltatec.data.model.websocket.EventParticipantResponse
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.data.model.websocket.PlanetGameMarker
import com.dalbenex.eltatec.data.model.websocket.PostVoiceSentence
import com.dalbenex.eltatec.data.model.websocket.UserContactManagementRequest
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.common.voice.joinTokens
import com.dalbenex.eltatec.ui.component.main.ExperiencePageIndex
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PersonalPageIndex
import com.dalbenex.eltatec.ui.component.main.PersonalPageState
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.refreshExperiences
import com.dalbenex.eltatec.ui.component.main.RelationshipFarewell
import com.dalbenex.eltatec.ui.component.main.RelationshipPageIndex
import com.dalbenex.eltatec.ui.component.main.isContactOnStoryline
import com.dalbenex.eltatec.ui.component.main.setRelationshipTree
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipFarewellPhase
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeSpecies
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.ui.component.theme.playOpenSound
import com.dalbenex.eltatec.ui.component.theme.playSound

import java.io.Serializable
import java.time.Instant
import java.time.ZoneId

import kotlin.math.max
import kotlin.math.min
import kotlin.properties.ReadWriteProperty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click action shared by several screens; [caseIndex] selects the action and
 * decides how the captured arguments are read.
 */
class MainScreenActionLambda : Function0<Unit> {
    /**
     * Selects the branch of invoke(). Cases 0 to 11 are matched explicitly; every other value
     * falls to the else branch, which deletes a contact.
     */
    val caseIndex: Int
    /**
     * The meaning of each slot depends on caseIndex. Most cases read the MainViewModel from
     * firstArg, but cases 2, 4, 6 and 10 put a callback, a callback, a sentence list and a
     * FocusManager there.
     */
    val firstArg: Any?
    val secondArg: Any?
    val thirdArg: Any?
    val fourthArg: Any?
    val fifthArg: Any?

    constructor (activity: MainActivity, model: MainViewModel, chatViewModel: ChatViewModel, item: UserOnMapItem, context: Context) {
        // Map user tap (case 9). The parameter order differs from the slot order: the model goes
        // to firstArg and the activity to secondArg, which is where case 9 reads them.
        this.caseIndex = 9
        this.firstArg = model
        this.secondArg = activity
        this.thirdArg = chatViewModel
        this.fourthArg = item
        this.fifthArg = context
    }
    internal constructor (state: PersonalPageState, user: User, model: MainViewModel, index: PersonalPageIndex, visible: MutableState<Boolean>) {
        // Personal page selection (case 5). visible lands in thirdArg and user in fourthArg to
        // match the casts in case 5.
        this.caseIndex = 5
        this.firstArg = model
        this.secondArg = state
        this.thirdArg = visible
        this.fourthArg = user
        this.fifthArg = index
    }
    constructor (secondArg: Any?, thirdArg: Any?, serializable: Serializable, fifthArg: Any?, model: MainViewModel, caseIndex: Int) {
        // caseIndex comes from the caller. The model always goes to firstArg and serializable to
        // fourthArg, so the chosen case must read them there.
        this.caseIndex = caseIndex
        this.firstArg = model
        this.secondArg = secondArg
        this.thirdArg = thirdArg
        this.fourthArg = serializable
        this.fifthArg = fifthArg
    }
    constructor (firstArg: Any?, secondArg: Any?, thirdArg: Any?, fourthArg: Any?, fifthArg: Any?, caseIndex: Int){
        // Fully positional: each argument lands in the slot of the same name. The caller alone
        // must follow the layout of the chosen case.
        this.caseIndex = caseIndex
        this.firstArg = firstArg
        this.secondArg = secondArg
        this.thirdArg = thirdArg
        this.fourthArg = fourthArg
        this.fifthArg = fifthArg
    }
    constructor (sentences: List<*>, editedTexts: SnapshotStateList<*>, segment: WikiSegment, onSave: (WikiSegment?) -> Boolean, dialogVisible: MutableState<Boolean>) {
        // Wiki segment edit (case 6). dialogVisible is stored in thirdArg and the segment in
        // fourthArg.
        this.caseIndex = 6
        this.firstArg = sentences
        this.secondArg = editedTexts
        this.thirdArg = dialogVisible
        this.fourthArg = segment
        this.fifthArg = onSave
    }
    constructor(function: () -> Unit, model: MainViewModel, option: Enum<*>, state: MutableState<*>, userState: State<*>, caseIndex: Int) {
        // caseIndex comes from the caller. This layout (callback in secondArg, flag in thirdArg,
        // enum in fourthArg, user State in fifthArg) is what case 11 and the else branch read.
        this.caseIndex = caseIndex
        this.firstArg = model
        this.secondArg = function
        this.thirdArg = state
        this.fourthArg = option
        this.fifthArg = userState
    }
    constructor(function: (() -> Unit) -> Unit, draftState: MutableState<*>, errorVisible: MutableState<*>, onSave: (ContentTimeEdit?) -> Unit, onDismiss: () -> Unit) {
        // Content time editor save (case 2). onSave goes to secondArg and draftState to thirdArg.
        this.caseIndex = 2
        this.firstArg = function
        this.secondArg = onSave
        this.thirdArg = draftState
        this.fourthArg = errorVisible
        this.fifthArg = onDismiss
    }
    constructor (function: ((Any?) -> Unit)?, response: GridContentResponse, activity: ComponentActivity, model: MainViewModel, property: ReadWriteProperty<Any?, Boolean>) {
        // Grid content tap (case 1). function may be null, which sends case 1 down its local blur
        // toggle path.
        this.caseIndex = 1
        this.firstArg = model
        this.secondArg = function
        this.thirdArg = response
        this.fourthArg = activity
        this.fifthArg = property
    }

    override fun invoke() {
        when (caseIndex) {
            0 -> {
                // Profile sheet save. Fields are applied to observableUser, then the whole user is
                // sent, then the sheet is hidden in the given scope.
                val model = firstArg as MainViewModel
                val scope = secondArg as CoroutineScope
                val nicknameState = thirdArg as MutableState<String>
                val introductionState = fourthArg as MutableState<String>
                val sheetState = fifthArg as ModalBottomSheetState
                val nickname = nicknameState.value
                val introduction = introductionState.value
                // An empty field leaves the stored value untouched. For example, an empty nickname
                // with a non-empty introduction updates only selfIntro.
                if (nickname.isNotEmpty()) {
                    model.observableUser.nickname = nickname
                }
                if (introduction.isNotEmpty()) {
                    model.observableUser.selfIntro = introduction
                }
                // The update is sent even when both fields are empty; it then carries the
                // unchanged user.
                model.userService.updateUserInfo(model.observableUser.toUser())
                // hide() suspends, so it runs in the captured scope. launch returns at once, so
                // invoke() finishes before the sheet is hidden.
                scope.launch { sheetState.hide() }
                Unit
            }
            1 -> {
                val function = secondArg as ((Any?) -> Unit)?
                val response = thirdArg as GridContentResponse
                val activity = fourthArg as ComponentActivity
                val model = firstArg as MainViewModel
                val property = fifthArg as ReadWriteProperty<Any?, Boolean>
                // Delegated flag owned by the calling screen
                var blurStatus: Boolean by property
                // A non-null callback receives the square content instead, so the sound, the blur
                // flip and the content fetch are all skipped.
                if (function != null) {
                    function(response.squareContent)
                } else {
                    playSound(activity, "bubble.mp3")
                    // Writing through the delegate updates the caller's flag. Content is fetched
                    // only when this flip turns blur on and the content code is not blank, so
                    // turning blur off never triggers a request.
                    blurStatus = !blurStatus
                    if (blurStatus && response.squareContent.contentCode.isNotBlank()) {
                        model.unifiedContentService.getContent(response.squareContent.contentCode)
                    }
                }
                Unit
            }
            2 -> {
                val function = firstArg as (() -> Unit) -> Unit
                val state = thirdArg as MutableState<ContentTimeDraft>
                val errorVisible = fourthArg as MutableState<Boolean>
                val onSave = secondArg as (ContentTimeEdit?) -> Unit
                val onDismiss = fifthArg as () -> Unit
                // Epoch seconds, used both for the save check and for clamping the draft's start.
                val now = Instant.now().epochSecond
                var value: ContentTimeEdit? = null
                // A draft that can't be saved at this moment only raises the error flag; neither
                // onSave nor onDismiss is called.
                if (!state.value.canSaveAt(now)) {
                    errorVisible.value = true
                } else {
                    val draft = state.value
                    val start = draft.start
                    // An unchanged draft is saved as null
                    if (!draft.unchanged && draft.canSaveAt(now)) {
                        // A pinned draft becomes a Range that doesn't start before now: start 100,
                        // now 150 gives Range(150, end). Otherwise it becomes a Point that doesn't
                        // start after now: start 200, now 150 gives Point(150, fuzzLevel).
                        value = if (draft.isPinnedAt(now)) {
                            ContentTimeEdit.Range(max(start, now), draft.end)
                        } else {
                            ContentTimeEdit.Point(min(start, now), draft.fuzzLevel)
                        }
                    }
                    // function receives the save and the dismissal as one block and decides when
                    // it runs. Inside the block, onSave (possibly with null) always precedes
                    // onDismiss.
                    function {
                        onSave(value)
                        onDismiss()
                    }
                }
                Unit
            }
            3 -> {
                val function = secondArg as () -> Unit
                val detail = thirdArg as GameCatalogDetail?
                val index = fourthArg as ExperiencePageIndex
                val previousIndex = fifthArg as ExperiencePageIndex
                val model = firstArg as MainViewModel
                // The callback runs even when detail is null. With a detail, the select sound
                // plays only on a real page change, and the chosen page is remembered per game id.
                function()
                if (detail != null) {
                    if (index != previousIndex) {
                        SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Select)
                    }
                    model.experiencePageByGameId[detail.gameId] = index
                }
                Unit
            }
            4 -> {
                val function = firstArg as () -> Unit
                val phase = secondArg as ExperiencePurchasePhase
                val model = thirdArg as PlanetViewModel
                val onOpenGame = fourthArg as (String) -> Unit
                val detail = fifthArg as GameCatalogDetail
                // Experiences are refreshed only after a successful purchase, but the game is
                // opened whatever the phase.
                function()
                if (phase == ExperiencePurchasePhase.SUCCESS) {
                    refreshExperiences(model)
                }
                onOpenGame(detail.gameId)
                Unit
            }
            5 -> {
                val state = secondArg as PersonalPageState
                val user = fourthArg as User
                val model = firstArg as MainViewModel
                val index = fifthArg as PersonalPageIndex
                val visible = thirdArg as MutableState<Boolean>
                // The picker is hidden before the page changes. selectIndex gets both the viewed
                // user and the signed-in user's code.
                visible.value = false
                state.selectIndex(user, model.observableUser.userCode, index)
                Unit
            }
            6 -> {
                val sentences = firstArg as List<PostVoiceSentence>
                val editedTexts = secondArg as SnapshotStateList<String>
                val segment = fourthArg as WikiSegment
                val function = fifthArg as (WikiSegment?) -> Boolean
                val state = thirdArg as MutableState<Boolean>
                // Blank edits are dropped; nothing left means no change
                val value = if (sentences.isEmpty()) {
                    // With no sentences, only editedTexts[0] is read, so the list must hold at
                    // least one entry. A blank entry yields null.
                    editedTexts[0]
                        .trim()
                        .ifEmpty { null }
                        ?.let { segment.copy(text = it) }
                } else {
                    // editedTexts is indexed by sentence position, so it must be at least as long
                    // as sentences. Each blank entry drops its sentence: three sentences with a
                    // blank middle entry keep two. The segment text is then rebuilt from the kept
                    // texts by joinTokens.
                    sentences.mapIndexedNotNull { index: Int, item: PostVoiceSentence ->
                        editedTexts[index]
                            .trim()
                            .ifEmpty { null }
                            ?.let { item.copy(text = it) }
                    }.ifEmpty { null }?.let { edited: List<PostVoiceSentence> ->
                        segment.copy(
                            text = joinTokens(ArrayList(edited.map { it.text ?: "" })),
                            sentences = edited
                        )
                    }
                }
                // The dialog stays open when the save callback returns false and closes when it
                // returns true.
                state.value = !function(value)
                Unit
            }
            7 -> {
                val item = secondArg as MapTransitionItem<*>
                val model = thirdArg as PlanetViewModel
                val marker = fourthArg as PlanetGameMarker
                val context = fifthArg as Context
                val mainViewModel = firstArg as MainViewModel
                // First tap expands the marker, second tap opens the game
                when {
                    // A marker in its removal transition ignores taps.
                    item.isRemoving -> Unit
                    // Ids carry a game: or event: prefix, so a game and an event with the same
                    // code never share the expanded state.
                    model.expandedMapMarkerId != "game:${marker.gameId}" -> {
                        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Select)
                        model.expandMapMarker("game:${marker.gameId}")
                    }
                    else -> mainViewModel.navigate(NavigationDestination.ExperienceDetail(marker.gameId, true))
                }
                Unit
            }
            8 -> {
                val item = secondArg as MapTransitionItem<*>
                val model = thirdArg as PlanetViewModel
                val response = fourthArg as EventResponse
                val context = fifthArg as Context
                val mainViewModel = firstArg as MainViewModel
                // First tap expands the marker, second tap opens the event
                when {
                    item.isRemoving -> {}
                    model.expandedMapMarkerId != "event:${response.eventCode}" -> {
                        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Select)
                        model.expandMapMarker("event:${response.eventCode}")
                    }
                    else -> {
                        // Participants are reset to an empty response before this event's list is
                        // requested. Then the event is selected, its detail opened and the detail
                        // screen navigated to, in that order.
                        mainViewModel.setEventParticipants(EventParticipantResponse(), null)
                        model.eventService.getEventParticipants(response.eventCode)
                        model.selectEvent(response.eventCode)
                        mainViewModel.openEventDetail(response)
                        mainViewModel.navigateToScreen("event_detail_screen")
                    }
                }
                Unit
            }
            9 -> {
                val activity = secondArg as MainActivity
                val model = firstArg as MainViewModel
                val chatViewModel = thirdArg as ChatViewModel
                val item = fourthArg as UserOnMapItem
                val context = fifthArg as Context

                playOpenSound(activity)
                // When frontLayerContentSign is 1, the conversation state is reset and the front
                // layer closed before the new chat is set up.
                if (model.frontLayerContentSign == 1) {
                    chatViewModel.resetConversationState()
                    model.closeFrontLayer()
                }
                // Removes this user from the date, time and unread marker collections before the
                // chat with them opens.
                model.dateSeparatorUsers.remove(item.user)
                model.timeSeparatorUsers.remove(item.user)
                model.unreadMarkUsers.remove(item.user)
                model.setChatUserCode(item.user.userCode)

                model.setChatPresentationState(
                    ChatPresentationState(0, item.user)
                )
                model.selectBottomTab(1)

                //Has permission to read phone state
                if (ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The flag is only ever set to true here; a denied permission leaves the
                    // earlier value in place.
                    model.setPhoneStateGranted(true)
                }
                // The chat opens last, after the user code, presentation state and bottom tab are
                // in place.
                model.setChatOpen(true)
                Unit
            }
            10 -> {
                val manager = firstArg as FocusManager
                val id = secondArg as ZoneId
                val state = thirdArg as MutableState<Any?>
                val sheetVisible = fourthArg as MutableState<Boolean>
                val pendingState = fifthArg as MutableState<Any?>
                // Focus is cleared before the draft is reset. The new draft comes from
                // ScheduledPublishDraft.ofNextHour with the current instant and the captured zone.
                // Then the sheet is hidden and any pending value dropped.
                manager.clearFocus()
                val now = Instant.now()
                state.value = ScheduledPublishDraft.ofNextHour(null, now, id)
                sheetVisible.value = false
                pendingState.value = null
                Unit
            }
            11 -> {
                val function = secondArg as () -> Unit
                val model = firstArg as MainViewModel
                val species = fourthArg as RelationshipTreeSpecies
                val state = thirdArg as MutableState<Boolean>
                val userState = fifthArg as State<User>
                // The callback and hiding happen in every case. A blank user code skips only the
                // tree update and its sound.
                function()
                state.value = false
                val userCode = userState.value.userCode
                if (userCode.isNotBlank()) {
                    model.setRelationshipTree(userCode, species.serverValue, null, false)
                    SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Select)
                }
                Unit
            }
            else -> {
                // Reached for caseIndex 12 or any other unmatched value. It runs the callback,
                // hides the dialog, then asks to delete the contact when the user code is not
                // blank.
                val function = secondArg as () -> Unit
                val model = firstArg as MainViewModel
                val index = fourthArg as RelationshipPageIndex
                val state = thirdArg as MutableState<Boolean>
                val userState = fifthArg as State<User>
                function()
                state.value = false
                val value = userState.value
                if (value.userCode.isNotBlank()) {
                    // The follow-up runs only when sendContactManagementRequest returns true.
                    if (model.sendContactManagementRequest(
                            UserContactManagementRequest(
                                "delete",
                                userCode = value.userCode
                            )
                        )
                    ) {
                        // Contacts on the tree get a farewell animation outside the storyline page
                        if (index != RelationshipPageIndex.STORYLINE && model.isContactOnStoryline(
                                value.userCode
                            )
                        ) {
                            // A contact on the storyline, when the page is not STORYLINE, gets a
                            // farewell holding System.nanoTime(), the user code and the CAPTURING
                            // phase, and contacts are not refreshed here. All other deletions
                            // refresh contacts at once.
                            model.relationshipFarewell = RelationshipFarewell(
                                System.nanoTime(),
                                value.userCode,
                                RelationshipFarewellPhase.CAPTURING
                            )
                        } else {
                            model.refreshContacts()
                        }
                    }
                }
                Unit
            }
        }
    }
}
