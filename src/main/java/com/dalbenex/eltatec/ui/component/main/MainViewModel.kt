package com.dalbenex.eltatec.ui.component.main

import android.view.accessibility.CaptioningManager
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import com.dalbenex.eltatec.ui.component.main.screen.skipChatDelay
import androidx.compose.ui.unit.Density
import com.eltatec.ui.component.main.screen.DispatchedLambda
import com.eltatec.ui.component.main.screen.SquarePageBounds
import com.eltatec.ui.component.main.screen.MainIntent
import com.eltatec.ui.component.main.screen.getMeasuredSize
import com.dalbenex.eltatec.data.model.websocket.SendMessageStruct
import com.dalbenex.eltatec.data.model.websocket.ContentRelationModerateRequest
import com.dalbenex.eltatec.data.model.websocket.ContentCodeRequest
import androidx.activity.ComponentActivity
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.main.screen.playback.PlaybackUiState
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipFarewellPhase
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeSpecies
import com.eltatec.ui.component.main.screen.ContactAction
import com.dalbenex.eltatec.data.model.websocket.UiStateMapCamera
import com.canhub.cropper.CropImageView
import com.dalbenex.eltatec.data.model.Cryptolalia
import com.dalbenex.eltatec.data.model.websocket.EventParticipantRequest
import com.dalbenex.eltatec.data.model.websocket.Tag
import android.net.Uri
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.websocket.toSquareProjection
import com.eltatec.ui.component.main.screen.SquarePackingCoordinator
import com.eltatec.ui.component.main.screen.collectionPages
import androidx.compose.runtime.mutableIntStateOf
import com.dalbenex.eltatec.data.model.websocket.OnlineModeBindingUnbindPayload
import androidx.lifecycle.Lifecycle
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.TimelineScoreChange
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.websocket.ContactSection
import com.dalbenex.eltatec.data.model.websocket.ContentCursor
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.data.model.websocket.EventParticipantResponse
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.NearbyContactSearchResponse
import com.dalbenex.eltatec.data.model.websocket.NearbyUserSummary
import com.dalbenex.eltatec.data.model.websocket.OnlineModeBinding
import com.dalbenex.eltatec.data.model.websocket.SearchContactListResponse
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.data.model.websocket.UpdateChannelRequest
import com.dalbenex.eltatec.data.model.websocket.UserContactManagementRequest
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.data.websocket.service.ContentThreadRequests
import com.dalbenex.eltatec.data.websocket.service.HomeNotificationStore
import com.dalbenex.eltatec.ui.component.theme.ConfirmedOperationSounds
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentStore
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.utils.VideoPlaybackCoordinator
import com.eltatec.ui.component.main.screen.SquareScrollWorkGate
import com.dalbenex.eltatec.data.model.websocket.FrontendClientState
import com.dalbenex.eltatec.data.model.websocket.UiStateEntry
import com.dalbenex.eltatec.data.model.websocket.UiStateUpdateRequest
import androidx.lifecycle.MutableLiveData
import com.dalbenex.eltatec.data.ResultState
import kotlinx.coroutines.flow.SharedFlow
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationsRequest
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.PostType
import com.dalbenex.eltatec.ui.component.main.navigation.PlanetMapMode
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.data.model.websocket.ContentTimeEdit
import com.eltatec.ui.component.main.screen.TimelinePresentationState
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.time.LocalDate
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.model.SnsLink
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.repository.MainRepository
import com.dalbenex.eltatec.data.websocket.service.ContactService
import com.dalbenex.eltatec.data.websocket.service.OnlineModeManager
import com.dalbenex.eltatec.data.websocket.service.SmartUploadService
import com.dalbenex.eltatec.data.websocket.service.SquareService
import com.dalbenex.eltatec.data.websocket.service.StudioService
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService
import com.dalbenex.eltatec.data.websocket.service.UserService
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.dalbenex.eltatec.ui.component.main.navigation.toRouteString
import com.dalbenex.eltatec.ui.component.common.OnlineModeBindAction
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerHost
import com.dalbenex.eltatec.ui.component.common.media.WikiPlaylist
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.eltatec.ui.component.main.screen.MainScreen
import com.eltatec.ui.component.main.screen.SwitchLambda
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import app.ui.callbacks.SwitchCallback
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The app's main view model: the tab and destination the screen shows, the signed-in user and
 * the lists the screens read, and the ribbon messages. Work on the server goes through the
 * repository and the WebSocket services it is built with; the handlers of server messages live in
 * the MainViewModel_* extension files.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    val mainRepository: MainRepository,
    val squareService: SquareService,
    val contactService: ContactService,
    val studioService: StudioService,
    val smartUploadService: SmartUploadService,
    internal val unifiedContentService: UnifiedContentService,
    val businessDataCache: BusinessDataCache,
    val onlineModeManager: OnlineModeManager,
    val userService: UserService,
) : ViewModel() {

    // Other names the callers use for the same services.
    val repository: MainRepository get() = mainRepository
    val contentService: UnifiedContentService get() = unifiedContentService
    val webSocketClient get() = EltaTecApplication.webSocketClient

    // ---- navigation: a main tab or a destination page on top of it ----

    @set:JvmName("assignCurrentScreen")
    var currentScreen by mutableStateOf(MainScreen.Home)
    var previousScreen by mutableStateOf(MainScreen.Home)
    var viewState by mutableStateOf<ViewState>(ViewState.MainPage(MainScreen.Home))

    /** Destinations opened on top of the current tab, the last one shown. */
    val destinationStack = mutableStateListOf<NavigationDestination>()

    /**
     * The composer: what the server holds of the post being edited, and the chunked media upload
     * it waits on. See MainViewModel_StudioKt for the server's answers.
     */
    val contentUpload = ContentUploadSession(smartUploadService)
    val composerSession = ComposerSession(studioService, contentUpload, viewModelScope) { refreshUploadState() }

    /** A generation the composer runs: whether one runs, and whether its stop was asked for. */
    val composer = ComposerGeneration()

    /** The front layer: the activity panel (a bottom sheet, or a side column when wide). */
    val activityPanel = ActivityPanelCoordinator(composerSession)

    var activityPanelPage: ActivityPanelPage
        get() = activityPanel.page
        set(value) { activityPanel.page = value }

    /** 1 while the chat is open in the front layer. */
    @set:JvmName("assignFrontLayerContentSign")
    var frontLayerContentSign: Int
        get() = activityPanel.contentSign
        set(value) { activityPanel.contentSign = value }

    fun setFrontLayerContentSign(sign: Int) {
        frontLayerContentSign = sign
    }

    /** Shows a main tab and drops the destinations opened on the previous one. */
    fun updateHome(screen: MainScreen) {
        if (screen != currentScreen) previousScreen = currentScreen
        currentScreen = screen
        destinationStack.clear()
        viewState = ViewState.MainPage(screen)
    }

    fun navigateTo(screen: MainScreen) = updateHome(screen)

    fun selectScreen(screen: MainScreen) = updateHome(screen)

    /** The tab row's choice: SwitchCallback kind 8 (the planet map re-centres, the settings refresh). */
    fun onTabSelected(screen: MainScreen, planetViewModel: PlanetViewModel) = SwitchCallback(this, planetViewModel, 8)(screen)

    /** Opens a destination on top of the current page. */
    fun navigate(destination: NavigationDestination) {
        // Opening the page already on top does not stack it twice.
        if (destinationStack.lastOrNull() == destination) return
        destinationStack.add(destination)
        viewState = ViewState.Destination(destination)
    }

    fun navigateTo(destination: NavigationDestination) = navigate(destination)

    fun navigateToDestination(destination: NavigationDestination) = navigate(destination)

    fun pushDestination(destination: NavigationDestination) = navigate(destination)

    /** Opens the page whose route string is [route] (see toRouteString); unknown routes do nothing. */
    fun navigateTo(route: String) {
        routeDestinations.firstOrNull { it.toRouteString() == route }?.let(::navigate)
    }

    fun navigateToScreen(route: String) = navigateTo(route)

    /** Closes the top destination; with none left, the current tab shows again. */
    fun popDestination() {
        if (destinationStack.isNotEmpty()) destinationStack.removeAt(destinationStack.lastIndex)
        viewState = destinationStack.lastOrNull()?.let { ViewState.Destination(it) }
            ?: ViewState.MainPage(currentScreen)
    }

    fun popBack() = popDestination()

    fun navigateBack() = popDestination()

    fun clearNavigation() {
        destinationStack.clear()
        viewState = ViewState.MainPage(currentScreen)
    }

    // ---- ribbon messages and toasts ----

    /** The text the navigation ribbon shows, null when none. */
    var ribbonAlert by mutableStateOf<String?>(null)
    var ribbonGeneration = 0L
    private var ribbonJob: Job? = null

    /** Shows [message] in the ribbon for [durationMillis], with the sound [cue] when given. */
    fun showMessage(message: String, cue: InterfaceSoundCue? = null, durationMillis: Long = 2000L) {
        if (message.isBlank()) return
        cue?.let { SemanticInterfaceSounds.play(EltaTecApplication.context, it) }
        val generation = ++ribbonGeneration
        ribbonAlert = message
        ribbonJob?.cancel()
        ribbonJob = viewModelScope.launch { presentRibbonAlert(durationMillis, generation) }
    }

    fun showMessage(message: String, cue: InterfaceSoundCue?, durationMillis: Int) =
        showMessage(message, cue, durationMillis.toLong())

    fun showMessage(resId: Int, cue: InterfaceSoundCue? = null) =
        showMessage(EltaTecApplication.context.getString(resId), cue)

    fun hideRibbon() {
        ribbonAlert = null
    }

    /** Spoken text is also shown in the ribbon, for those who follow it by sight. */
    fun visualSpeechPresentationSink(): (String) -> Unit = { text -> showMessage(text) }

    /** The system's caption setting asks for spoken audio to be shown as text too. */
    val visualAccessibilityFeedbackEnabled: Boolean
        get() = EltaTecApplication.context.getSystemService(CaptioningManager::class.java)?.isEnabled == true

    fun showFeedback(resId: Int) = showMessage(resId, InterfaceSoundCue.Error)

    fun showError(message: String) = showMessage(message, InterfaceSoundCue.Error)

    fun showErrorRes(resId: Int) = showMessage(resId, InterfaceSoundCue.Error)

    fun showToast(resId: Int) = showToast(EltaTecApplication.context.getString(resId))

    /** A message shown with its sound for [durationMillis], as the other feedback. */
    fun showToast(message: String, cue: InterfaceSoundCue?, durationMillis: Long) = showMessage(message, cue, durationMillis)

    fun showToast(message: String) {
        Toast.makeText(EltaTecApplication.context, message, Toast.LENGTH_SHORT).show()
    }

    fun showToastWithCue(resId: Int, cue: InterfaceSoundCue) {
        SemanticInterfaceSounds.play(EltaTecApplication.context, cue)
        showToast(resId)
    }

    // ---- the signed-in user, contacts and groups ----

    var observableUser by mutableStateOf(UserProfileState())
    val currentUser = MutableStateFlow(User())
    val localUser = MutableStateFlow(User())
    val profileUser: MutableStateFlow<User> get() = localUser
    val profileUserState = MutableStateFlow(User())
    val addUser = MutableStateFlow(User())

    fun updateCurrentUser(user: User) {
        currentUser.value = user
    }

    fun updateAddUser(user: User) {
        addUser.value = user
    }

    val contactItems = mutableStateListOf<User>()

    /** A contact of the user by code, null when [userCode] is not among them. */
    fun findUser(userCode: String): User? = contactItems.firstOrNull { it.userCode == userCode }

    fun findContactByCode(userCode: String): User? = findUser(userCode)

    fun findUserByCode(userCode: String): User? = findUser(userCode)

    /** The user whose page [userCode] names: a contact, a user looked up for a page, or the signed-in user. */
    fun getUser(userCode: String): User? = userByCode(userCode) ?: profileUser.value.takeIf { it.userCode == userCode }

    internal val personalPages = PersonalPageState()
    val findPeople = FindPeopleState()
    val findPeopleState: FindPeopleState get() = findPeople

    fun isConnected(): Boolean = EltaTecApplication.webSocketClient.connectStatus

    fun isOnline(): Boolean = isConnected()

    // ---- upload progress shown by the composer ----

    var uploading by mutableStateOf(false)
    var uploadContainsVideo by mutableStateOf(false)
    var uploadStatusText by mutableStateOf("")
    var uploadError by mutableStateOf<String?>(null)

    // ---- page flags the screens read and set ----

    @set:JvmName("assignDraftPostsScheduled")
    var draftPostsScheduled by mutableStateOf(false)

    fun setDraftPostsScheduled(scheduled: Boolean) {
        draftPostsScheduled = scheduled
    }

    var profileScreenshotMode by mutableStateOf(false)
    var squareCupSize by mutableStateOf(false)
    var circlesSelectedMenu by mutableStateOf("")
    var squarePostIsBeingDragged by mutableStateOf(false)

    fun updateSquarePostDragging(dragging: Boolean) {
        squarePostIsBeingDragged = dragging
    }

    var planetMapReady by mutableStateOf(false)
    var planetMapVisible by mutableStateOf(false)
    var planetMapResyncSeq by mutableStateOf<Long?>(null)
    @set:JvmName("assignPendingGameActivitySessionId")
    var pendingGameActivitySessionId by mutableStateOf<String?>(null)

    fun setPendingGameActivitySessionId(sessionId: String?) {
        pendingGameActivitySessionId = sessionId
    }

    @set:JvmName("assignPendingBaristaWelcome")
    var pendingBaristaWelcome by mutableStateOf(false)

    fun setPendingBaristaWelcome(pending: Boolean) {
        pendingBaristaWelcome = pending
    }

    /** The app-lock password; empty when the app is not locked. */
    var password by mutableStateOf("")

    // ---- home notifications ----

    var homeNotificationActionGeneration = 0L
    internal var pendingHomeContentOpen: PendingHomeContentOpen? = null
    var homeContentOpenTimeout: Job? = null
    var pendingUnifiedContentOpenCode: String? = null

    fun isHomeVisible(): Boolean = viewState == ViewState.MainPage(MainScreen.Home)

    fun cancelPendingHomeContentOpen() = resetHomeNotificationState()

    // ---- youth mode ----

    val youthModeCountdown = MutableStateFlow(40)
    var youthModeEnabled by mutableStateOf(false)
    private var youthModeTimer: Job? = null

    // ---- the composer and its upload (see MainViewModel_StudioKt, _SmartUploadHelper, _MediaSelection) ----

    internal val mediaSelections = MediaSelections()

    /** Files kept after an upload could not start, offered again by retryPreservedContentUpload. */
    var preservedContentUploadFiles by mutableStateOf<List<File>>(emptyList())
    var activeContentUploadSessionId: String?
        get() = contentUpload.activeContentUploadSessionId
        set(value) { contentUpload.activeContentUploadSessionId = value }

    /** Earlier upload sessions the server still runs; a retry cancels them first. */
    val blockingContentUploadSessionIds = mutableStateListOf<String>()
    var cancellingBlockingContentUploads by mutableStateOf(false)
    var contentUploadRecoveryJob: Job? = null
    /** Asks for the state of the uploads the composer waits on, after a reconnect. */
    var uploadPollingJob: Job? = null

    /** The media URLs the edit held when the upload started; see handleContentEditResponse. */
    var contentUploadInitialMediaUrls: Set<String> = emptySet()
    var contentUploadAwaitingAuthoritativeEdit = false
    var hasHandledInitialContentRestore = false
    internal var pendingContentEdit: String? = null
    var lastPublishedUnifiedContent by mutableStateOf<ContentItem?>(null)
    var lastPublishedSquareId by mutableStateOf<Int?>(null)
    var squareMapRefreshVersion by mutableStateOf(0)

    var contentPublishing: Boolean
        get() = composerSession.contentPublishing
        set(value) { composerSession.contentPublishing = value }
    var contentPublishWaiting: Boolean
        get() = composerSession.contentPublishWaiting
        set(value) { composerSession.contentPublishWaiting = value }
    val squareComposerStatusTextRes: Int get() = composerSession.squareComposerStatusTextRes
    val composerPublicationCompletion: ComposerPublicationCompletion?
        get() = composerSession.composerPublicationCompletion
    val composerRelationType: String? get() = composerSession.composerRelationType
    var composerSourceContentCode: String?
        get() = composerSession.composerSourceContentCode
        set(value) { composerSession.composerSourceContentCode = value }
    val composerHasAuthoredState: Boolean get() = composerSession.composerHasAuthoredState
    val composerHasAuthoritativeEditingSnapshot: Boolean
        get() = composerSession.composerHasAuthoritativeEditingSnapshot
    val composerSessionGeneration: Long get() = composerSession.composerSessionGeneration

    /** The composer is open in the activity panel. */
    fun isComposerActive(): Boolean =
        frontLayerContentSign != 1 &&
            (activityPanelPage == ActivityPanelPage.Create || activityPanelPage == ActivityPanelPage.ComposePlanetPost)

    /** An upload can run: the socket is up and no earlier upload holds the composer. */
    fun isUploadActive(): Boolean = isConnected() && blockingContentUploadSessionIds.isEmpty()

    /** The picked files wait for the upload; they are kept if it cannot start. */
    fun setPendingFiles(files: List<File>) {
        preservedContentUploadFiles = files
    }

    /** A new upload of [files] starts: the tracker and the remembered edit are set up for it. */
    fun prepareUpload(files: List<File> = preservedContentUploadFiles) {
        contentUpload.begin()
        uploadError = null
        contentUploadAwaitingAuthoritativeEdit = true
        contentUploadInitialMediaUrls = emptySet()
        if (files.isNotEmpty()) preservedContentUploadFiles = files
    }

    /** The upload flags the composer shows follow the tracker. */
    fun refreshUploadState() {
        uploading = contentUpload.isUploading || cancellingBlockingContentUploads
        if (!uploading && uploadError == null) uploadStatusText = ""
    }

    fun resetUploadState() {
        uploading = false
        uploadContainsVideo = false
        uploadStatusText = ""
        uploadError = null
        preservedContentUploadFiles = emptyList()
        contentUploadAwaitingAuthoritativeEdit = false
        contentUploadInitialMediaUrls = emptySet()
    }

    /** Ends the composer's upload; [failed] drops its server session. */
    fun endContentUpload(failed: Boolean) {
        contentUpload.prepareJob?.cancel()
        contentUpload.prepareJob = null
        activeContentUploadSessionId?.let { if (failed) smartUploadService.cancelUpload(it) }
        contentUpload.finish(!failed)
        smartUploadService.clearPendingUpload()
    }

    fun endUploadSession(failed: Boolean) = endContentUpload(failed)

    fun clearComposer() {
        clearComposerMedia()
        activityPanel.exitCreation()
    }

    fun resetComposerState() = composerSession.resetComposerState()

    /** The edit was cancelled on the server: the composer is left. */
    fun onContentEditCancelled() {
        quotingUnifiedContent = null
        pendingUnifiedContentOpenCode = null
    }

    /** A post placed at a map edge ends; [published] tells whether it went out. */
    fun finishEdgePlacement(published: Boolean, message: String?) {
        composerSession.clearSquareUpdate()
        if (!published) message?.let { showError(it) }
        activityPanel.exitCreation()
    }


    // ---- unified content: threads, reviews and pending mutations (see MainViewModel_UnifiedContentKt) ----

    internal val threadRequests = ContentThreadRequests()
    internal var contentThreadSelection by mutableStateOf(ContentSelection())
    var threadContentCode by mutableStateOf<String?>(null)
    var threadLoading by mutableStateOf(false)
    var threadError by mutableStateOf<String?>(null)
    var reviewRequestId: String? = null
    var reviewRequestFailed by mutableStateOf(false)
    val loadingContentCodes = mutableStateListOf<String>()
    var quotingUnifiedContent by mutableStateOf<UnifiedContentQuote?>(null)

    /** Freeze labels shown until the server answers content_seen_freeze, by content code. */
    val pendingUnifiedFreezeLabels = mutableStateMapOf<String, String>()
    val pendingUnifiedDeleteCallbacks = mutableMapOf<String, MutableList<(Boolean) -> Unit>>()
    val pendingUnifiedModerationCallbacks = mutableMapOf<Long, MutableList<(Boolean) -> Unit>>()
    val pendingUnifiedModerationApprovals = mutableMapOf<Long, Boolean>()
    val pendingFreezeLabels: MutableMap<String, String> get() = pendingUnifiedFreezeLabels

    /** The channel square page open now, with its owner; see applySquareContentList. */
    var openedChannel by mutableStateOf(Channel())
    var openedChannelOwner by mutableStateOf(User())
    internal val channelFillCursors = mutableMapOf<ContentListKey, MutableSet<ContentCursor>>()

    /** The content of a thread as the store holds it. */
    fun getThreadContent(contentCode: String): ContentItem? =
        unifiedContentService.store.getResolvedItem(contentCode)

    internal fun applyContentSelection(selection: ContentSelection) {
        contentThreadSelection = selection
        threadContentCode = selection.contentCode
        threadLoading = false
    }

    /** Opens [content] as the thread shown; false when it cannot be shown now. */
    fun applyOpenedContent(content: ContentItem): Boolean {
        if (content.contentCode.isBlank()) return false
        applyContentSelection(ContentSelection(content.contentCode))
        navigate(NavigationDestination.ContentDetail(content.contentCode))
        return true
    }

    fun requestMissingContent(contentCode: String) {
        if (contentCode.isBlank() || contentCode in loadingContentCodes) return
        if (unifiedContentService.getContent(contentCode)) loadingContentCodes.add(contentCode)
    }

    fun clearThreadRequest(contentCode: String) {
        loadingContentCodes.remove(contentCode)
    }

    /** Asks again for a thread whose request failed; one request is in flight at a time. */
    fun reopenThread(contentCode: String) {
        threadContentCode = contentCode
        threadLoading = true
        threadError = null
        threadRequests.desired = contentCode
        pendingContentThreadToken += 1
        if (threadRequests.inFlight != null) {
            threadRequests.swapPending = true
            return
        }
        threadRequests.inFlight = contentCode
        webSocketClient.sendRequest("get_content_thread", false, contentCode, mapOf("contentCode" to contentCode))
    }

    /** Fetches the next page of a channel's list while it shows fewer posts than a page. */
    fun requestChannelFill(channelCode: String, forceRefresh: Boolean) {
        unifiedContentService.requestContentList(surface = "square", channelCode = channelCode, forceRefresh = forceRefresh)
    }

    /** Forgets what the screens hold of a deleted post. */
    fun deleteContentState(contentCode: String) {
        if (contentThreadSelection.contentCode == contentCode) contentThreadSelection = ContentSelection()
        if (threadContentCode == contentCode) threadContentCode = null
        if (quotingUnifiedContent?.contentCode == contentCode) quotingUnifiedContent = null
        pendingUnifiedFreezeLabels.remove(contentCode)
    }

    /** The server answered a reply acknowledgement: the thread shown is fetched again, or the refusal shown. */
    /** The replies to one's post [contentCode] are acknowledged; the answer comes to onReplyAcknowledged. */
    fun acknowledgeReply(contentCode: String) {
        if (!webSocketClient.sendEvent(ContentCodeRequest(contentCode), "content_reply_acknowledge", false)) {
            showMessage(R.string.network_error_retry)
        }
    }

    fun onReplyAcknowledged(message: String, contentCode: String?, acknowledged: Boolean) {
        if (!acknowledged) return showErrorMessage(message)
        if (contentCode != null && threadContentCode == contentCode) reopenThread(contentCode)
    }

    /** Content with new replies, from the home notifications. */
    val repliedContentCodes = mutableStateListOf<String>()

    fun onContentReplyNotifications(contentCodes: Set<String>) {
        repliedContentCodes.clear()
        repliedContentCodes.addAll(contentCodes)
    }

    fun handleSquareContentList(response: ContentListResponse) = applySquareContentList(response)

    fun hideLoading() {
        loadingContentCodes.clear()
    }

    fun clearVideoScanCallback() = VideoPlaybackCoordinator.setActiveUrl("")

    fun clearVideoScanFilter() = VideoPlaybackCoordinator.setActiveUrl("")

    // ---- server notices ----

    fun showNotice(message: String?) {
        if (!message.isNullOrBlank()) showMessage(message)
    }

    fun showNoticeRes(resId: Int) = showMessage(resId)

    fun showErrorMessage(message: String?) {
        if (message.isNullOrBlank()) showErrorRes(R.string.network_internal_error) else showError(message)
    }

    /** A message the protocol sent to be shown as is. */
    fun showProtocolMessage(message: String?) = showNotice(message)

    fun showResourceMessage(resId: Int, cue: InterfaceSoundCue?) = showMessage(resId, cue)

    fun showMessageRes(resId: Int) = showMessage(resId)

    fun queueStatusMessage(resId: Int) = showMessage(resId)

    // ---- contacts, groups and the storyline (see MainViewModel_Contact) ----

    var contactSections by mutableStateOf<List<ContactSection>>(emptyList())
    val userGroups = mutableStateListOf<UserGroupResponse>()
    val groupItems: List<UserGroupResponse> get() = userGroups
    val timelines = mutableStateListOf<TimelineResponse>()
    val timelineScoreChanges = mutableStateListOf<TimelineScoreChange>()
    var timelineLoaded = false

    /** The timeline entries of the last batch, to tell new ones apart. */
    internal val timelineTracker = TimelineTracker()

    internal class TimelineTracker {
        var items: Set<TimelineResponse>? = null
    }

    val userState: MutableStateFlow<User> get() = localUser

    fun findUserGroup(groupCode: String): UserGroupResponse? = userGroups.firstOrNull { it.groupCode == groupCode }

    fun findContact(userCode: String): User? = findUser(userCode)

    fun userByCode(userCode: String): User? = findUser(userCode) ?: personalPages.users[userCode]

    /** The user whose personal page [userCode] names. */
    fun personalPageKey(userCode: String): User =
        userByCode(userCode) ?: profileUser.value.takeIf { it.userCode == userCode } ?: User(userCode = userCode)

    /** Looks the user up on the server; null when none answers. */
    suspend fun fetchUserByCode(userCode: String): User? {
        val user = Ref.ObjectRef<User?>()
        mainRepository.getUser(userCode).collect(UserByCodeCollector(user, this))
        return user.element
    }

    fun sendContactRequest(request: UserContactManagementRequest): Boolean =
        webSocketClient.sendRequest("user_contact_management", false, UUID.randomUUID().toString(), request)

    /** Opens the card of a user found by code. */
    fun showUserCard(user: User) {
        personalPages.users[user.userCode] = user
        updateAddUser(user)
        navigate(NavigationDestination.PersonalPage(user.userCode))
        closeFrontLayer()
    }

    fun refreshContacts() = userService.getContactList()

    // relationship farewell on the storyline tree (see RelationshipTreeSync)
    var relationshipFarewell by mutableStateOf<RelationshipFarewell?>(null)

    fun finishRelationshipFarewell() {
        relationshipFarewell = null
    }

    // ---- the profile card import and people search ----

    internal val profileCardImport = ProfileCardImport(viewModelScope)
    internal val cardImport: ProfileCardImport get() = profileCardImport
    val nearbyUserItems = mutableStateListOf<NearbyUserSummary>()
    var nearbySearchActive by mutableStateOf(false)
    var nearbySearchConnectionId: Long? by mutableStateOf(null)

    fun onSearchContactList(response: SearchContactListResponse) {
        profileCardImport.handleSearchResponse(response, observableUser.id, observableUser.userCode)
        // A search by id (onSearchById) opens the card of the user found under that code.
        response.users.firstOrNull { it.userCode == response.code }?.let(::showUserCard)
    }

    /** Nearby users, nearest first, then by nickname. */
    fun onNearbyContactSearch(response: NearbyContactSearchResponse) {
        if (!nearbySearchActive) return
        nearbyUserItems.clear()
        nearbyUserItems.addAll(
            response.users.sortedWith(NearbyUserNicknameComparator(NearbyUserDistanceComparator()))
        )
    }

    fun stopNearbySearch() {
        nearbySearchActive = false
        webSocketClient.sendNearbyContactSearch("stop", null, null)
    }

    fun selectNearbyUser(user: NearbyUserSummary) {
        findPeople.selectedNearby = user
    }

    fun clearNearbySelection(connected: Boolean) {
        findPeople.selectedNearby = null
        if (!connected) stopNearbySearch()
    }

    // ---- events ----

    var eventDetail by mutableStateOf(EventResponse())
    val activeEventPages = mutableStateListOf<EventResponse>()
    val liveEvents = mutableStateListOf<EventResponse>()
    val pendingParticipationRequests = mutableMapOf<String, String>()
    var eventParticipant by mutableStateOf(EventParticipantResponse())

    /** The sounds of operations the server has yet to confirm, by event code. */
    internal val confirmedOperationSounds = ConfirmedOperationSounds()

    fun updateEventDetail(detail: EventResponse) {
        eventDetail = detail
    }

    fun onEventParticipants(response: EventParticipantResponse, requestId: String?) {
        eventParticipant = response
    }

    fun refreshEventPages() {
        activeEventPages.toList().forEach {
            webSocketClient.sendRequest("get_event_detail", false, UUID.randomUUID().toString(), mapOf("eventCode" to it.eventCode))
        }
    }

    fun selectEvent(event: EventResponse) {
        updateEventDetail(event)
        if (joinSelectedEvent) {
            joinSelectedEvent = false
            joinEvent(EventParticipantResponse(eventCode = event.eventCode), null)
        }
        navigate(NavigationDestination.EventDetail)
    }

    /** An event marker's card: the event's page opens with its participants asked again. */
    fun clickOnShowEvent(event: EventResponse, context: Context) {
        selectEvent(event)
        refreshEventParticipant(event.eventCode)
    }

    /** A join without its event, for the event selected next (a share link joins, then selects). */
    private var joinSelectedEvent = false

    /** Joins [event]; with a [requestId] the answer is matched to it. */
    fun joinEvent(event: EventParticipantResponse, requestId: String?) {
        val id = requestId ?: UUID.randomUUID().toString()
        val code = event.eventCode
        if (code.isBlank()) {
            joinSelectedEvent = true
            return
        }
        if (webSocketClient.sendRequest("add_event_participant", false, id, mapOf("eventCode" to code))) {
            pendingParticipationRequests[code] = id
        } else {
            showFeedback(R.string.network_error_retry)
        }
    }

    /** The link of a shared event or shop being opened; see EventShareHost. */
    val eventShare = EventShareLoader(viewModelScope, WebSocketRequester(0), MainSwitchLambda(9), WebSocketRequester(1))

    // ---- the home notifications, the network and the session ----

    internal val homeNotifications = HomeNotificationStore()
    /** "foreground" or "background": the app's state the socket last reported. */
    var networkLifecycle: String? = null
    var appInitSent = false
    var clientSessionId = ""

    /** The socket now follows another lifecycle: the notification stream starts afresh. */
    fun onNetworkLifecycleChanged() {
        homeNotifications.connectionId = -1L
        nearbySearchConnectionId = null
    }

    fun isSessionActive(): Boolean = observableUser.userCode.isNotBlank() && isConnected()

    fun isReady(): Boolean = isSessionActive()

    val _logout = MutableStateFlow(false)
    val _uiEvent = MutableSharedFlow<UiEvent>()
    val accountDeletionState = MutableStateFlow("")
    val deleteUserTimeFlow = MutableStateFlow("")
    var deleteUserGeneration = 0L

    sealed class UiEvent {
        object ExitApp : UiEvent()
    }

    /** The user the server sent: the session's own user, or the one shown after login. */
    fun settingUserInfo(user: User) {
        localUser.value = user
        observableUser = UserProfileState.fromUser(user)
        businessDataCache.activate(user.userCode)
    }

    fun settingLoginUserInfo(user: User) {
        settingUserInfo(user)
        updateCurrentUser(user)
        this.user.value = user
    }

    /** The avatar the profile shows until the user reloads, with the picture already decoded. */
    var uploadedProfileAvatar by mutableStateOf<UploadedProfileAvatar?>(null)

    fun onProfileAvatarUploaded(avatar: UploadedProfileAvatar) {
        uploadedProfileAvatar = avatar
        avatarUploading = false
        localUser.value = localUser.value.copy(avatarImageUrl = avatar.url)
    }

    // ---- online mode ----

    /** The pairing state the menu shows: the binding and whether a request of ours is out. */
    val onlineModeState: StateFlow<OnlineModeMenuState> = onlineModeManager.state
        .map { OnlineModeMenuState(it.binding, true, it.outgoingRequests.isNotEmpty(), it.isConnected, it.latestPeerLocation) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, OnlineModeMenuState())

    /** The running experiences come with the home notifications (kind game_activity). */
    fun refreshActiveExperienceList() {
        webSocketClient.sendEvent(HomeNotificationsRequest(), "home_notifications", false)
    }

    fun isOnlineModeActive(): Boolean = onlineModeManager.state.value.isBound

    // ---- the channels (see WebSocketHandler, eltatec_notification) ----

    /** The last channel add, update or delete sent, matched to the server's notice. */
    var channelMutation: ChannelMutation? = null
    var selfChannelListAll by mutableStateOf<List<Channel>>(emptyList())
    var secondChannel by mutableStateOf(Channel())

    data class ChannelMutation(val command: String, val channel: Channel)

    fun setSelectedSelfChannel(channel: Channel) {
        secondChannel = channel
    }

    fun getChannelListAll() = squareService.getChannelList()

    fun addChannel(channelName: String) {
        if (channelName == "") return
        channelMutation = ChannelMutation("add", Channel(channelName = channelName))
        if (!squareService.updateChannel(UpdateChannelRequest(channelName, null))) channelMutation = null
    }

    /** False when the request could not be sent. */
    fun createChannel(channelName: String, channelIntro: String?): Boolean {
        channelMutation = ChannelMutation("add", Channel(channelName = channelName, channelIntro = channelIntro))
        val sent = squareService.updateChannel(UpdateChannelRequest(channelName, channelIntro))
        if (!sent) channelMutation = null
        return sent
    }

    fun updateChannel(channel: Channel): Boolean {
        channelMutation = ChannelMutation("update", channel)
        val sent = squareService.updateChannel(UpdateChannelRequest(channel.channelName, channel.channelIntro, channel.id))
        if (!sent) channelMutation = null
        return sent
    }

    // ---- the front layer (activity panel), the back layer and the tabs ----

    val activityPanelCoordinator: ActivityPanelCoordinator get() = activityPanel
    val frontLayer: ActivityPanelCoordinator get() = activityPanel
    @set:JvmName("assignStartChat")
    var startChat: ChatPresentationState
        get() = activityPanel.chat
        set(value) { activityPanel.chat = value }
    val chatPresentationGeneration: Long get() = activityPanel.chatGeneration
    val frontLayerExpandRequestId: Int get() = activityPanel.expandRequestId
    val frontLayerCollapseRequestId: Int get() = activityPanel.collapseRequestId

    /** Whether the front layer is expanded. */
    val frontLayerscaffoldState: Boolean get() = activityPanel.expanded

    fun setFrontLayerScaffoldState(expanded: Boolean) {
        activityPanel.expanded = expanded
    }
    @set:JvmName("assignBackLayerVisible")
    var backLayerVisible by mutableStateOf(true)

    fun setStartChat(chat: ChatPresentationState) = activityPanel.openChat(chat)

    fun updateStartChat(chat: ChatPresentationState) = activityPanel.openChat(chat)

    fun setBackLayerVisible(visible: Boolean) {
        backLayerVisible = visible
    }

    fun setFrontLayerOpen(open: Boolean) {
        if (open) activityPanel.requestExpand() else activityPanel.requestCollapse()
    }

    /** A destination posted by a page's back action, popped by the router. */
    val popBackDest = mutableStateOf<NavigationDestination?>(null)
    val backStack: List<NavigationDestination> get() = destinationStack

    /** Opens [screen] as a page on top of the current tab (Session and ChatList have no tab). */
    fun appendScreenToStack(screen: MainScreen) {
        currentScreen = screen
        viewState = ViewState.MainPage(screen)
    }

    /** Opens the signed-in user's own page; null while no user is signed in. */
    val openGuestHomeScreen: (() -> Unit)?
        get() = observableUser.userCode.takeIf { it.isNotBlank() }
            ?.let { code -> { navigate(NavigationDestination.PersonalPage(code)) } }

    /** The tab a destination page belongs to, null for pages of no tab. */
    fun mainScreenForDestination(destination: NavigationDestination): MainScreen? = when (destination) {
        is NavigationDestination.ChannelSquare, is NavigationDestination.OneselfChannelSquare,
        NavigationDestination.SquareDetail, is NavigationDestination.ContentDetail -> MainScreen.Square
        is NavigationDestination.EventDetail, is NavigationDestination.ActivityChapters,
        is NavigationDestination.PlanetMap -> MainScreen.Planet
        else -> null
    }

    /** Asks the server again for the state the front end reports (permissions, settings). */
    fun refreshFrontendState() = requestUiStateSync()

    /** The id of this app run, sent with app_init once per connection. */
    fun createClientSessionId() {
        clientSessionId = UUID.randomUUID().toString()
    }

    /** What the app shows now: foreground or not, the page, and the planet map's state. */
    fun buildUiStateUpdateRequest(): UiStateUpdateRequest = UiStateUpdateRequest(
        deviceId = mainRepository.getOrCreateDeviceId(),
        appState = if (webSocketClient.appForegroundState) "foreground" else "background",
        clientTime = OffsetDateTime.now().toString(),
        states = listOf(
            UiStateEntry(
                "main",
                MainSwitchLambda(4).invoke(viewState) as String,
                mainMapCamera?.let { mapOf("mapCamera" to it) } ?: emptyMap<String, Any>(),
            ),
        ),
        clientState = FrontendClientState(mapVisible = planetMapVisible, mapReady = planetMapReady),
    )

    fun requestUiStateSync(): Boolean = webSocketClient.sendEvent(buildUiStateUpdateRequest(), "ui_state_update", false)

    // ---- the planet under the pages ----

    var lastCameraUpdate = 0L
    var openedLayout by mutableStateOf<DynamicLayout?>(null)
    @set:JvmName("assignOwnPostsRibbonDate")
    var ownPostsRibbonDate by mutableStateOf<LocalDate?>(null)

    fun setOwnPostsRibbonDate(date: LocalDate?) {
        ownPostsRibbonDate = date
    }

    /** Shows a layout the server sent (a planet action's page). */
    fun applyLayout(layout: DynamicLayout) {
        openedLayout = layout
    }

    fun applyPlanetBottomLayout(layout: DynamicLayout) = applyLayout(layout)

    /** The planet map's camera follows the last reported camera once the delay passed. */
    fun applyPlanetMapCamera() {
        planetMapResyncSeq = lastCameraUpdate
    }

    fun resyncPlanetMap() {
        planetMapResyncSeq = SystemClock.elapsedRealtime()
    }

    /** Opens the planet's game detail in the activity panel; false when the planet shows none. */
    fun tryOpenPlanetDetail(planet: PlanetViewModel): Boolean {
        if (planet.planetBottom.content == null) return false
        activityPanelPage = ActivityPanelPage.PlanetGameDetail
        activityPanel.requestExpand()
        return true
    }

    fun openGameSession(sessionId: String) {
        if (sessionId.isNotBlank()) navigate(NavigationDestination.GameSessionDetail(sessionId))
    }

    // ---- experiences bought on the planet ----

    val experienceLoggedIn = MutableStateFlow(false)
    var experiencePaymentActive by mutableStateOf(false)
    var experiencePaymentOwner: PlanetViewModel? = null
    var pendingPurchaseItemId by mutableStateOf<String?>(null)

    /** An experience the user deleted leaves the pages that show it. */
    fun onActiveExperienceDeleted(gameId: String) {
        if (pendingPurchaseItemId == gameId) pendingPurchaseItemId = null
        val top = destinationStack.lastOrNull()
        if (top is NavigationDestination.ExperienceDetail && top.gameId == gameId) popDestination()
    }

    /** The chat reported [gameId]'s session settled ([settlement] is its phase): the running experiences are asked again. */
    fun markGameActivitySettledAfterFinalReview(settlement: String, gameId: String?) = refreshHomeNotifications(gameId)

    // ---- the square feed ----

    internal val contentMutex = Mutex()
    internal val squarePrefetchMutex = Mutex()
    internal val squareWorkGate = SquareScrollWorkGate()
    var prefetchedSquareConnectionId: Long? = null

    /** The square is prefetched once a user is signed in and the square tab is not open yet. */
    fun canPrefetchSquare(): Boolean = isSessionActive() && currentScreen != MainScreen.Square

    fun sendSquareRequest() {
        unifiedContentService.requestContentList(surface = "square", forceRefresh = false)
    }

    fun channelPageIndex(channelCode: String): ChannelPageIndex = channelPageIndexes[channelCode] ?: ChannelPageIndex.OVERVIEW

    val channelPageIndexes = mutableStateMapOf<String, ChannelPageIndex>()

    /** Reloads the layouts the open pages show. */
    fun refreshPageLayouts() {
        squareMapRefreshVersion++
    }

    val currentAccountId: Long get() = observableUser.id.toLong()

    // ---- what MainActivity observes and sets ----

    /** The signed-in user once loaded, and the user a login produced. */
    val user = MutableLiveData<User>()
    val loginUser = MutableLiveData<User>()

    /** True to sign out (see MainActivity.onSignOutRequested): what _logout is set to. */
    val logout = _logout.asLiveData()
    val telephonyListenEnabled = MutableLiveData<Boolean>()

    /** Whether the location features are on: a location grant opens the planet only then. */
    val locationEnabled = MutableLiveData(false)

    /** The front layer's content sign as the activity observes it: 1 starts a conversation. */
    val frontLayerContentSignObserve = MutableLiveData<Int>()

    /** One-off events the activity handles. */
    val eventFlow: SharedFlow<UiEvent> get() = _uiEvent

    /** Codes with unseen messages, and the contacts marked for them. */
    val notifiedUserCodes = mutableStateListOf<String>()
    val notifiedGroupCodes = mutableStateListOf<String>()
    val highlightedUserCodes = mutableStateListOf<String>()
    val badgedUserCodes = mutableStateListOf<String>()
    val highlightedContacts = mutableStateListOf<String>()

    fun clearHighlightedContact(code: String) {
        highlightedContacts.remove(code)
        highlightedUserCodes.remove(code)
    }

    var selectedUserCode by mutableStateOf("")
    @set:JvmName("assignChatScreenVisible")
    var chatScreenVisible by mutableStateOf(false)
    @set:JvmName("assignShowChatPermissionDescription")
    var showChatPermissionDescription by mutableStateOf(false)

    fun selectUser(userCode: String) {
        selectedUserCode = userCode
        socketFilterCode.value = userCode
    }

    /** The chat's peer (a user or a group code): the socket's messages of others are not shown. */
    val socketFilterCode = MutableStateFlow("")

    fun selectUserCode(userCode: String) = selectUser(userCode)

    fun setChatScreenVisible(visible: Boolean) {
        chatScreenVisible = visible
    }

    fun setShowChatPermissionDescription(show: Boolean) {
        showChatPermissionDescription = show
    }

    fun setTelephonyListenEnabled(enabled: Boolean) {
        telephonyListenEnabled.value = enabled
    }

    /** The conversation shown is dropped; the front layer goes back to its pages. */
    fun resetChat() {
        activityPanel.clearChat()
        chatScreenVisible = false
        selectedUserCode = ""
    }

    fun getGroup(groupCode: String): UserGroupResponse? = findUserGroup(groupCode)

    /** A user by code: a contact, else asked of the server. */
    suspend fun loadUser(userCode: String): User? = findUser(userCode) ?: fetchUserByCode(userCode)

    fun showAlertToast(message: String, cue: InterfaceSoundCue?, durationMillis: Long) =
        showMessage(message, cue, durationMillis)

    /** The Agora app id of the runtime config. */
    val agoraAppId: String get() = mainRepository.agoraAppId

    fun isRuntimeConfigReady(): Boolean = agoraAppId.isNotBlank()

    /** Fetches the runtime config (Agora); true once it is there. */
    suspend fun loadRuntimeConfig(): Boolean =
        mainRepository.refreshRuntimeConfig() is ResultState.Success || isRuntimeConfigReady()

    /** Signs out: what the screens hold of the user goes. */
    fun resetMainState() {
        destinationStack.clear()
        currentScreen = MainScreen.Home
        viewState = ViewState.MainPage(MainScreen.Home)
        activityPanel.reset()
        composerSession.resetComposerState()
        contentUpload.cancelUpload(resetState = true)
        resetUploadState()
        contactItems.clear()
        userGroups.clear()
        timelines.clear()
        timelineScoreChanges.clear()
        timelineLoaded = false
        nearbyUserItems.clear()
        notifiedUserCodes.clear()
        notifiedGroupCodes.clear()
        highlightedUserCodes.clear()
        badgedUserCodes.clear()
        highlightedContacts.clear()
        profileCardImport.cancel()
        findPeople.clear()
        personalPages.generation += 1
        observableUser = UserProfileState()
        localUser.value = User()
        currentUser.value = User()
        appInitSent = false
        experienceLoggedIn.value = false
        _logout.value = false
    }

    // ---- the composer as the screens read it (ComposerSession holds the state) ----

    var composerContentSubtype: Int
        get() = composerSession.composerContentSubtype
        set(value) { composerSession.composerContentSubtype = value }
    val composerContentTime: ContentTime? get() = composerSession.composerContentTime
    val composerEditingRoute: String get() = composerSession.composerEditingRoute
    val composerHasDynamicLayout: Boolean get() = composerSession.composerHasDynamicLayout
    val composerHasReceivedSnapshot: Boolean get() = composerSession.composerHasReceivedSnapshot
    val composerHasValidContent: Boolean get() = composerSession.composerHasValidContent
    val composerInPublicationSettings: Boolean get() = composerSession.composerInPublicationSettings
    val composerIsVoiceBody: Boolean get() = composerSession.composerIsVoiceBody
    val composerPublicationSettings: ComposerPublicationSettings get() = composerSession.composerPublicationSettings
    val composerSeriesTargetContentCode: String? get() = composerSession.composerSeriesTargetContentCode
    val composerToolsHaveEntered: Boolean get() = composerSession.composerToolsHaveEntered

    fun setComposerContentSubtypeWs(subtype: Int) = composerSession.setComposerContentSubtypeWs(subtype)

    /**
     * Uploads a recorded voice; the uploaded file name, or null when the upload failed (its message
     * shown). The local file is deleted afterwards unless [deleteAudioFile] is false.
     */
    suspend fun uploadVoiceFile(audioFile: File, deleteAudioFile: Boolean = true): String? {
        val result = mainRepository.uploadAudio(audioFile, wiki = false)
        if (deleteAudioFile) audioFile.delete()
        result.errorCode?.let(::showMessage)
        return result.data
    }

    fun selectComposerContentSubtype(subtype: Int) = setComposerContentSubtypeWs(subtype)

    fun setComposerContentTime(edit: ContentTimeEdit) = composerSession.setComposerContentTime(edit)

    fun setSquareBackgroundColorWs(color: String) = composerSession.setSquareBackgroundColorWs(color)

    fun setSquareChannelCodeWs(channelCode: String) = composerSession.setSquareChannelCodeWs(channelCode)

    fun setComposerInPublicationSettings(inSettings: Boolean) {
        composerSession.composerInPublicationSettings = inSettings
    }

    fun setComposerSaveAsDraft(saveAsDraft: Boolean) {
        composerSession.composerPublicationSettings = composerPublicationSettings.copy(saveAsDraft = saveAsDraft)
    }

    fun setComposerScheduledTime(time: Instant?) {
        composerSession.composerPublicationSettings = composerPublicationSettings.copy(scheduledTime = time)
    }

    fun toggleExcludeBlocked() {
        composerSession.composerPublicationSettings =
            composerPublicationSettings.copy(excludeBlocked = !composerPublicationSettings.excludeBlocked)
    }

    /**
     * Ends the completion shown after a publish of [generation]; unless [force], only once its
     * animation is done. False while it must stay. The panel leaves the composer and closes.
     */
    fun dismissPublicationCompletion(force: Boolean, generation: Long): Boolean {
        val completion = composerPublicationCompletion ?: return true
        if (completion.generation != generation) return true
        if (!force && !completion.animationComplete) return false
        composerSession.resetComposerState()
        activityPanel.exitCreation()
        closeFrontLayer()
        // The next composer starts from the server's draft, as a timed-out publish asks for it too.
        studioService.getContentEdit(getMeasuredSize())
        return true
    }

    // ---- opening pages ----

    fun selectMainScreen(screen: MainScreen) = updateHome(screen)

    /** One's own page is the profile; anyone else's is their personal page. */
    fun openUserProfile(userCode: String) {
        if (userCode.isBlank()) return
        navigate(
            if (userCode == observableUser.userCode) NavigationDestination.Profile
            else NavigationDestination.PersonalPage(userCode)
        )
    }

    /** Opens one's own wiki page (the "more about" entries of the profile). */
    fun openMoreAboutPrivateChallengeQuestions() = navigate(NavigationDestination.PersonalWiki(observableUser.userCode))

    fun openContent(contentCode: String) {
        if (contentCode.isNotBlank()) navigate(NavigationDestination.ContentDetail(contentCode))
    }

    fun openSquare(square: Square) = openContent(square.contentCode)

    fun openComments(square: Square) {
        if (square.contentCode.isNotBlank()) navigate(NavigationDestination.Comments(square.contentCode))
    }

    fun openSquareChannel(channelCode: String) {
        if (channelCode.isNotBlank()) navigate(NavigationDestination.ChannelSquare(channelCode))
    }

    /** A channel of [user]: one's own opens for editing. */
    fun openChannel(user: User, channel: Channel) = openChannel(channel, user.userCode == observableUser.userCode)

    fun openChannel(channel: Channel, oneself: Boolean) {
        // One's own channel page (its ribbon and edit sheet) acts on secondChannel.
        if (oneself) secondChannel = channel
        navigate(
            if (oneself) NavigationDestination.OneselfChannelSquare(channel.channelCode)
            else NavigationDestination.ChannelSquare(channel.channelCode)
        )
    }

    /** The planet the activity stream keeps its continuity focused on; joining the continuity drops it. */
    var chapterContinuityFocusPlanetCode by mutableStateOf<String?>(null)

    fun clearChapterContinuityFocusPlanetCode() {
        chapterContinuityFocusPlanetCode = null
    }

    /** Where the list of one's own posts was opened from. */
    enum class MyPostsOrigin { Studio }

    /** The studio's counts open one's posts: published or drafts ([isTemporary]), squares or planet check-ins. */
    fun openMyPosts(origin: MyPostsOrigin, isAnotherNetwork: Boolean, isTemporary: Boolean, postType: PostType) {
        navigate(
            when (postType) {
                PostType.SQUARE -> if (isTemporary) NavigationDestination.Drafts else NavigationDestination.Creations
                PostType.PLANET_CHECKIN ->
                    NavigationDestination.PlanetMap(if (isTemporary) PlanetMapMode.DRAFTS else PlanetMapMode.POSTS)
            }
        )
    }

    fun openChapters(eventCode: String) {
        if (eventCode.isNotBlank()) navigate(NavigationDestination.ActivityChapters(eventCode))
    }

    fun openSession(sessionId: String) = openGameSession(sessionId)

    // ---- the activity panel from the screens ----

    /** Shows [page] in the activity panel, over any chat, and expands it. */
    fun showActivityPanelPage(page: ActivityPanelPage) {
        frontLayerContentSign = 0
        activityPanel.navigateToPage(page)
        activityPanel.visible = true
        activityPanel.requestExpand()
    }

    fun openActivityPanel(page: ActivityPanelPage = ActivityPanelPage.Start) = showActivityPanelPage(page)

    fun openActivityPanel(page: ActivityPanelPage, snap: Boolean) = showActivityPanelPage(page)

    fun openPanel(page: ActivityPanelPage, snap: Boolean) = showActivityPanelPage(page)

    fun isActivityPanelVisible(): Boolean = activityPanel.visible

    fun setFrontLayerVisible(visible: Boolean) {
        activityPanel.visible = visible
    }

    fun setFrontLayerCollapsed(collapsed: Boolean) {
        if (collapsed) activityPanel.requestCollapse() else activityPanel.requestExpand()
    }

    fun closeFrontLayer() = activityPanel.requestCollapse()

    /** Shows the chat (1) or the pages (0) in the front layer, expanded. */
    fun switchFrontLayer(sign: Int) {
        frontLayerContentSign = sign
        activityPanel.requestExpand()
    }

    // ---- chats opened from the screens ----

    /** Opens the conversation with [user] in the front layer. */
    fun openUserChat(userCode: String) {
        viewModelScope.launch {
            // Looked up as MainActivity.openSingleChatFromNotification does: a known user, else the server's.
            val user = getUser(userCode) ?: loadUser(userCode) ?: User(userCode = userCode)
            openChat(ChatPresentationState(type = 0, contactUser = user))
        }
    }

    /** The avatar menu's chat item: the conversation with the contact [userCode] opens. */
    fun pickContactToEnterChat(userCode: String, context: Context) = openUserChat(userCode)

    /** The avatar menu's bind items, by [mode] as OnlineModeBindAction runs them (3 asks [userCode] to bind). */
    fun bindOnlineDevice(mode: Int, userCode: String) =
        OnlineModeBindAction(this, userCode, mutableStateOf(false), mode).invoke()

    fun openFriendChat(userCode: String, user: User?) =
        openChat(ChatPresentationState(type = 0, contactUser = user ?: findUser(userCode) ?: User(userCode = userCode)))

    fun openGroupChat(group: UserGroupResponse) = openChat(ChatPresentationState(type = 1, group = group))

    private fun openChat(chat: ChatPresentationState) {
        // The socket's messages of the opened chat pass its filter: the peer's code, or the group's.
        selectUser(if (chat.type == 1) chat.group?.groupCode.orEmpty() else chat.contactUser.userCode)
        activityPanel.openChat(chat)
        switchFrontLayer(1)
    }

    fun clearUnreadCount(code: String) {
        notifiedUserCodes.remove(code)
        notifiedGroupCodes.remove(code)
        badgedUserCodes.remove(code)
    }

    fun updatePresentationState(chat: ChatPresentationState) = activityPanel.openChat(chat)

    /** What a member of the open chat is doing (in the call, gone, ...), as the chat shows it. */
    fun updateMemberState(userCode: String, state: String) {
        startChat.userOnlineState[userCode] = state
    }

    /** The speaking level (0 to 4) of a member of the open call. */
    fun updateMemberVolume(volume: Int, userCode: String) {
        startChat.userVolumeState[userCode] = volume
    }

    // ---- pages of channels, experiences and relationships ----

    fun getChannelPageIndex(channelCode: String): ChannelPageIndex = channelPageIndex(channelCode)

    fun indexChannelPageFor(channelCode: String): ChannelPageIndex = channelPageIndex(channelCode)

    fun selectChannelPage(channelCode: String, page: ChannelPageIndex) {
        channelPageIndexes[channelCode] = page
    }

    fun selectIndexChannelPage(channelCode: String, page: ChannelPageIndex) = selectChannelPage(channelCode, page)

    val experiencePageIndexByGameId = mutableStateMapOf<String, ExperiencePageIndex>()
    val relationshipPageIndices = mutableStateMapOf<String, RelationshipPageIndex>()

    fun persistRelationshipPage(userCode: String, page: RelationshipPageIndex) {
        relationshipPageIndices[userCode] = page
    }

    val timelinePresentations = mutableMapOf<String, TimelinePresentationState>()
    @set:JvmName("assignOneselfChannelEditing")
    var oneselfChannelEditing by mutableStateOf(false)

    fun setOneselfChannelEditing(editing: Boolean) {
        oneselfChannelEditing = editing
    }

    // ---- the square page ----

    var squareDetailSaveRequest by mutableStateOf(false)
    var squareDetailViewMode by mutableStateOf(SquareDetailViewMode.PREVIEW)
    internal val squareMeasurementMutex = Mutex()

    fun toggleSquareCupSize(context: Context) {
        squareCupSize = !squareCupSize
    }

    // ---- flags the shell sets ----

    var showMapScaffold by mutableStateOf(false)
    var showGroupInformation by mutableStateOf(false)
    @set:JvmName("assignOverlayVisible")
    var overlayVisible by mutableStateOf(false)
    @set:JvmName("assignCallActive")
    var callActive by mutableStateOf(false)
    @set:JvmName("assignCallMinimized")
    var callMinimized by mutableStateOf(false)
    @set:JvmName("assignPhoneStateListening")
    var phoneStateListening by mutableStateOf(false)
    @set:JvmName("assignPhoneStateGranted")
    var phoneStateGranted by mutableStateOf(false)

    fun setOverlayVisible(visible: Boolean) {
        overlayVisible = visible
    }

    fun setCallActive(active: Boolean) {
        callActive = active
    }

    fun setCallMinimized(minimized: Boolean) {
        callMinimized = minimized
    }

    fun setPhoneStateListening(listening: Boolean) {
        phoneStateListening = listening
    }

    fun setPhoneStateGranted(granted: Boolean) {
        phoneStateGranted = granted
    }

    /** Work started for the screens, cancelled together when the session ends. */
    private val backgroundJobs = mutableSetOf<Job>()
    private val inboundJobs = mutableSetOf<Job>()

    fun trackBackgroundJob(job: Job) {
        backgroundJobs += job
        job.invokeOnCompletion { backgroundJobs -= job }
    }

    fun trackInboundJob(job: Job) {
        inboundJobs += job
    }

    fun settleInboundJob(job: Job) {
        inboundJobs -= job
    }


    // ---- the menus and panels the screens open and close ----

    @set:JvmName("assignSideMenuOpen")
    var sideMenuOpen by mutableStateOf(false)
    @set:JvmName("assignEditingSquare")
    var editingSquare by mutableStateOf<Square?>(null)
    var contentTab by mutableStateOf(0)
    var appLocked by mutableStateOf(false)
    /** How many pages the activity panel went into from its start page. */
    val panelDepth = mutableIntStateOf(0)

    fun setSideMenuOpen(open: Boolean) {
        sideMenuOpen = open
    }

    fun setEditingSquare(square: Square?) {
        editingSquare = square
    }

    fun selectContentTab(index: Int, reset: Boolean) {
        contentTab = index
        if (reset) editingSquare = null
    }

    fun setPanelExpanded(expanded: Boolean) = setFrontLayerCollapsed(!expanded)

    /** Called by CreateScreen after a page change: only the wide layout's column leaves its expanded width; the narrow sheet stays open on the page. */
    fun setExpanded(expanded: Boolean) { if (activityPanel.column) setPanelExpanded(expanded) }

    fun setActivityPanelExpanded(expanded: Boolean) = setPanelExpanded(expanded)

    fun popPanel() {
        panelDepth.intValue = (panelDepth.intValue - 1).coerceAtLeast(0)
        activityPanel.navigateToPage(ActivityPanelPage.Start)
    }

    fun closeOverlay() = setOverlayVisible(false)

    /** Closes what lies on top: the side menu, then a destination page, then the panel. */
    fun closeTopPanel(): Boolean {
        when {
            sideMenuOpen -> setSideMenuOpen(false)
            destinationStack.isNotEmpty() -> popDestination()
            activityPanel.expanded -> closeFrontLayer()
            else -> return false
        }
        return true
    }

    fun onSettingsEntryClick() {
        setSideMenuOpen(false)
        updateHome(MainScreen.Setting)
    }

    /** The app lock is youth mode: locking turns it on and starts its timer, unlocking ends both. */
    fun setLocked(locked: Boolean) {
        appLocked = locked
        youthModeEnabled = locked
        youthModeTimer?.cancel()
        if (locked) youthModeTimer = viewModelScope.launch { runYouthModeTimer() }
    }

    /** The main tabs by their place in the tab row. */
    fun selectTab(index: Int, animate: Boolean) {
        MainScreen.entries.getOrNull(index)?.let(::updateHome)
    }

    fun selectBottomTab(index: Int) = selectTab(index, true)

    fun canOpenActivityPanel(): Boolean = isSessionActive()

    fun activateActivityPanelFromCollapsed() {
        if (!activityPanel.expanded) activityPanel.requestExpand()
    }

    /** A swipe on the panel's pages: up expands it, down collapses it. */
    fun onActivityPanelSwipe(direction: Int) = setFrontLayerCollapsed(direction > 0)

    fun dismissOverlays() {
        setSideMenuOpen(false)
        setOverlayVisible(false)
    }

    fun setPlanetOpen(open: Boolean) {
        if (open) updateHome(MainScreen.Planet) else if (currentScreen == MainScreen.Planet) updateHome(previousScreen)
    }

    // ---- find people ----

    fun showFindPeopleNearby() = activityPanel.navigateToPage(ActivityPanelPage.SearchNearby)

    /** "Match" under someone's post on the planet opens the panel on its search for people nearby. */
    fun onCreateMatchCandidate(context: Context) = showActivityPanelPage(ActivityPanelPage.SearchNearby)

    fun showFindPeopleIdSearch() = activityPanel.navigateToPage(ActivityPanelPage.SearchID)

    fun onFindPeopleClosed() {
        stopNearbySearch()
    }

    /** The end of the page's timed close (MainScreenAction kind 1, then MainViewModelActions 6): back to Start. */
    fun closeFindPeople(disableAnimations: Boolean) {
        findPeople.presentation.reset()
        activityPanel.navigateToPage(ActivityPanelPage.Start)
    }

    // ---- the chat in the front layer, by the names the screens use ----

    fun setChatTargetCode(code: String) = selectUser(code)

    fun setChatUserCode(userCode: String) = selectUser(userCode)

    fun setChatPresentationState(chat: ChatPresentationState) = updatePresentationState(chat)

    fun setChatOpen(open: Boolean) = setChatScreenVisible(open)

    fun openFrontLayer(sign: Int) = switchFrontLayer(sign)

    fun closeFrontLayerContent() = closeFrontLayer()

    fun setCallStateMonitoring(enabled: Boolean) = setPhoneStateListening(enabled)

    val dateSeparatorUsers = mutableStateListOf<User>()
    val timeSeparatorUsers = mutableStateListOf<User>()
    val unreadMarkUsers = mutableStateListOf<User>()

    /** Peers shown typing, with the time they last typed; a dropped connection clears them. */
    val typingIndicators = mutableStateMapOf<String, Long>()

    fun clearTypingIndicators() = typingIndicators.clear()

    /** Sent messages awaiting the server's ack, by request id, and those still to be sent. */
    val pendingAcks = mutableMapOf<String, Message>()
    val sendQueue = SendQueue()

    class SendQueue {
        val items = ArrayDeque<Message>()
    }

    var hasPendingSends by mutableStateOf(false)
        private set

    fun refreshSendState() {
        hasPendingSends = pendingAcks.isNotEmpty() || sendQueue.items.isNotEmpty()
    }

    /** A call waits for the phone permission: the overlay shows it once granted. */
    var pendingCall by mutableStateOf(false)

    fun hasPendingCall(): Boolean = pendingCall

    fun cancelPendingCall() {
        pendingCall = false
        setCallActive(false)
    }

    fun leaveVideoCall() {
        setCallActive(false)
        setCallMinimized(false)
        setOverlayVisible(false)
    }

    // ---- online mode from the avatar menu ----

    var avatarUploading by mutableStateOf(false)

    /** How far the user of the avatar menu is signed in. */
    fun avatarScope(): AvatarScope = when {
        observableUser.userCode.isBlank() -> AvatarScope.NONE
        observableUser.registrationComplete != 1 -> AvatarScope.GUEST
        else -> AvatarScope.MEMBER
    }

    /** Ends the binding with the peer. */
    fun exitOnlineMode() {
        val binding = onlineModeManager.state.value.binding ?: return
        if (!webSocketClient.sendEvent(OnlineModeBindingUnbindPayload(binding.bindingId), "online_mode_binding_unbind", false)) {
            showMessage(R.string.online_mode_connection_closed)
        }
    }

    fun leaveOnlineSession() = exitOnlineMode()

    /** Without a binding, the menu opens the nearby search to pick someone to bind with. */
    fun toggleOnlineModeQueue() = showActivityPanelPage(ActivityPanelPage.SearchNearby)


    // ---- the square: the post shown, its actions, and the feeds ----

    var squareDetail by mutableStateOf<Square?>(null)
    @set:JvmName("assignSelectedSquare")
    var selectedSquare by mutableStateOf<Square?>(null)
    var selectedSquareIndex by mutableStateOf(0)
    var squareShareUri by mutableStateOf<Uri?>(null)
    var privateCommentSquare by mutableStateOf<Square?>(null)
    var squareTag by mutableStateOf<String?>(null)
    /** What the host draws off screen to capture a picture of a post. */
    var screenContent by mutableStateOf<(@Composable () -> Unit)?>(null)
    var experienceShopPagerScrolling by mutableStateOf(false)
    val acknowledgedContentCodes = mutableStateListOf<String>()
    val squarePacking = SquarePackingCoordinator(squareWorkGate)
    val collectionPacking = mutableMapOf<ContentListKey, SquarePackingCoordinator>()

    internal val contentStore get() = unifiedContentService.store

    private fun contentCodeOf(squareId: Int): String? = contentStore.getItemById(squareId)?.contentCode

    /**
     * The post [squareId] before it is entered: with [refresh] it is asked of the server again.
     * [onResult] hears whether the post is known and, when refreshing, whether the request went out.
     */
    fun fetchSquare(squareId: Int, refresh: Boolean, onResult: (Boolean) -> Any?) {
        val contentCode = contentCodeOf(squareId)
        onResult(contentCode != null && (!refresh || unifiedContentService.getContent(contentCode)))
    }

    /** The post [contentCode] as the square shows it; a bare one while the store lacks it. */
    fun getSquare(contentCode: String): Square =
        contentStore.getResolvedItem(contentCode)?.toSquareProjection(contentStore::getOrAssignId)
            ?: Square(contentCode = contentCode)

    fun showSquare(square: Square?, mode: SquareDetailViewMode, uri: Uri? = null) {
        selectedSquare = square
        squareDetailViewMode = mode
        squareShareUri = uri
    }

    fun selectSquare(square: Square) {
        selectedSquare = square
        squareDetail = square
    }

    fun setSelectedSquare(square: Square) = selectSquare(square)

    /** Asked for when a square is selected on the planet; no request of the app's protocol serves it. */
    fun fetchDirectoryS3() = Unit

    fun selectSquareIndex(index: Int) {
        selectedSquareIndex = index
    }

    fun onIndexSelected(index: Int) = selectSquareIndex(index)

    fun onSquareAction(square: Square) = openSquare(square)

    fun openCollectionSquare(square: Square) = openSquare(square)

    fun dismissSquareDetailPreview() {
        squareDetail = null
        squareDetailViewMode = SquareDetailViewMode.PREVIEW
        popDestination()
    }

    /** The composer opens on one's own post [contentCode] to edit it. */
    fun editContent(contentCode: String) {
        if (contentCode.isBlank()) return
        if (unifiedContentService.editContent(contentCode, getMeasuredSize())) showActivityPanelPage(ActivityPanelPage.Create)
    }

    /** A comment's actions (unread comments of the post [token]): its author edits it in the composer. */
    fun edit(item: Square, saveList: ContentListResponse, isOwner: Boolean, isModerator: Boolean, token: String) =
        editContent(item.contentCode)

    /** The event detail ribbon's edit item: the event editor opens in the composer panel, as the map's event menu opens it. */
    fun edit() = showActivityPanelPage(ActivityPanelPage.Create)

    /** A comment's actions: the comment is deleted on the server. */
    fun remove(item: Square, saveList: ContentListResponse, isOwner: Boolean, isModerator: Boolean, token: String) =
        deleteContentRecord(item.contentCode)

    fun editSquare(squareId: Int) = contentCodeOf(squareId)?.let(::editContent)

    fun editSquare(square: Square) = editContent(square.contentCode)

    fun openCreation(squareId: Int) = editSquare(squareId)

    fun openDraft(squareId: Int) = editSquare(squareId)

    fun deleteSquare(squareId: Int) {
        val contentCode = contentCodeOf(squareId)
        if (contentCode != null) deleteContentRecord(contentCode)
    }

    fun startPrivateComment(square: Square) {
        privateCommentSquare = square
        // The chat that opens quotes the post (MainScreen hands it to selectQuote and shows its place).
        pendingUnifiedPlanetLocation = UnifiedContentQuote(square.contentCode, square.bodyType, square.textContent,
            square.h3Cell.ifBlank { null }, square.h3DisplayCell.ifBlank { null }, square.createTime, square.userCode,
            square.sysUserDto.nickname)
    }

    fun openPublicComment(square: Square) {
        studioService.commentOnContent(square.contentCode, null)
    }

    fun quoteContent(contentCode: String) {
        if (studioService.quoteContent(contentCode)) showActivityPanelPage(ActivityPanelPage.Create)
    }

    /** A post echoed onto the planet cell [planetCode]: the composer replies to it there. */
    fun echoContent(contentCode: String, planetCode: String?) {
        val cell = planetCode ?: composerSession._squareCreationH3Cell.value ?: return
        if (studioService.replyToContent(contentCode, cell)) showActivityPanelPage(ActivityPanelPage.Create)
    }

    fun openSendToPlanetFocused(contentCode: String, planetCode: String?) {
        composerSourceContentCode = contentCode
        planetCode?.let(composerSession::setComposerLocation)
        showActivityPanelPage(ActivityPanelPage.ComposePlanetPost)
    }

    fun openCommentChat(item: ContentItem) = navigate(NavigationDestination.Comments(item.contentCode))

    fun isAcknowledged(contentCode: String): Boolean =
        contentCode in acknowledgedContentCodes || contentStore.getResolvedItem(contentCode)?.isSeen == true

    fun isAcknowledgeLocked(): Boolean = !isConnected()

    fun acknowledgeContent(contentCode: String) {
        if (isAcknowledged(contentCode) || isAcknowledgeLocked()) return
        acknowledgedContentCodes += contentCode
        unifiedContentService.markContentSeen(listOf(contentCode))
    }

    fun likeSquare(squareId: Int) {
        contentCodeOf(squareId)?.let { unifiedContentService.addPlus(1, it) }
    }

    /** The square page [page] was read once the pager rests on it ([currentPage]): its posts are reported seen. */
    fun markSquareRead(coordinator: SquarePackingCoordinator, store: UnifiedContentStore, page: Int, currentPage: Int) {
        if (page != currentPage) return
        val shown = coordinator.displayedPages(store).getOrNull(page) ?: return
        unifiedContentService.markContentSeen(shown.gridContentList.map { it.squareContent.contentCode })
    }

    fun markSquaresSeen(squareIds: List<Int>) {
        unifiedContentService.markContentSeen(squareIds.mapNotNull(::contentCodeOf))
    }

    /** A feed card's +1: the interest's plus goes to its post. */
    fun openUserInterest(interest: UserInterest) {
        contentCodeOf(interest.squareId)?.let { unifiedContentService.addPlus(interest.plus, it) }
    }

    fun openAuthor(userCode: String, nickname: String, avatarImageUrl: String, channelCode: String) =
        openUserProfile(userCode)

    fun openTag(tag: String) {
        squareTag = tag
        updateHome(MainScreen.Square)
    }

    /** The next page of the square feed. */
    fun loadNextSquarePage() = requestSquarePage(squareCupSize)

    /** The next page of the feed the square shows in the cup size [cupSize] (serving size 1 for the half cup). */
    fun requestSquarePage(cupSize: Boolean) {
        val key = ContentListKey("square", servingSize = if (cupSize) 1 else 0)
        val cursor = contentStore.lists.value[key]?.response?.nextCursor
        // A loaded list without a next cursor is at its end: there is nothing more to ask for.
        if (cursor == null && key in contentStore.lists.value) return
        unifiedContentService.requestContentList(surface = "square", servingSize = key.servingSize, cursor = cursor)
    }

    // ---- collections and channels of posts ----

    /** One's own posts of [status] (0 published, 1 drafts). */
    fun collectionListKey(collectionId: Int): ContentListKey =
        ContentListKey("square", userCode = observableUser.userCode, status = collectionId)

    fun loadCollection(collectionId: Int, forceReload: Boolean) {
        unifiedContentService.requestContentList(
            surface = "square", userCode = observableUser.userCode, status = collectionId, forceRefresh = forceReload,
        )
    }

    @Composable
    fun collectionPages(key: ContentListKey) = collectionPages(this, key)

    fun contentListKeyFor(channelCode: String): ContentListKey = ContentListKey("square", channelCode = channelCode)

    fun getContentListKey(channelCode: String): ContentListKey = contentListKeyFor(channelCode)

    val channelCode: String get() = openedChannel.channelCode

    fun channelFor(channelCode: String): Channel? =
        selfChannelListAll.firstOrNull { it.channelCode == channelCode } ?: openedChannel.takeIf { it.channelCode == channelCode }

    fun sysUserFor(channelCode: String): User? = openedChannelOwner.takeIf { openedChannel.channelCode == channelCode }

    fun selectIndexChannel(channelCode: String, forceRefresh: Boolean) = requestChannelFill(channelCode, forceRefresh)

    fun loadChannel(channelCode: String, forceRefresh: Boolean) {
        channelFor(channelCode)?.let { openedChannel = it }
        requestChannelFill(channelCode, forceRefresh)
    }

    val channelMutationInFlight: Boolean get() = channelMutation != null

    fun leaveChannel(channel: Channel) {
        if (channelMutationInFlight) return
        channelMutation = ChannelMutation("leave", channel)
        if (!squareService.deleteContent(channel.id)) channelMutation = null
    }

    // ---- the composer's publication settings ----

    fun updatePublicationSettings(visibilityType: Int, excludeBlocked: Boolean) {
        composerSession.composerPublicationSettings =
            composerPublicationSettings.copy(visibilityType = visibilityType, excludeBlocked = excludeBlocked)
    }

    fun setPublicationVisibility(visibilityType: Int, excludeBlocked: Boolean) =
        updatePublicationSettings(visibilityType, excludeBlocked)

    fun setVisibilityTypePublic() = updatePublicationSettings(1, composerPublicationSettings.excludeBlocked)

    fun setVisibilityTypeFriendsOnly() = updatePublicationSettings(2, composerPublicationSettings.excludeBlocked)

    fun isVisibilityChoiceEnabled(choiceIndex: Int): Boolean = choiceIndex == 0 || contactItems.isNotEmpty()


    // ---- settings: the account, hidden commands, tags ----

    /** The settings tab's flag and state, cleared when the tab is chosen (SwitchCallback kind 8). */
    var settingsFlag by mutableStateOf(false)
        private set
    var settingsState by mutableStateOf(false)
        private set

    fun updateSettingsFlag(flag: Boolean) {
        settingsFlag = flag
    }

    fun updateSettingsState(state: Boolean) {
        settingsState = state
    }

    /** Asks the server again for what the settings show of the account: a pending deletion's time. */
    fun refreshSettings() {
        val generation = deleteUserGeneration
        val account = observableUser.userCode
        viewModelScope.launch { queryDeleteUserTime(generation, account) }
    }

    /** Asks the server to delete the account; the deletion time it answers is shown. */
    fun deleteUser() {
        val accountId = currentAccountId
        deleteUserGeneration = accountId
        viewModelScope.launch {
            mainRepository.deleteUser().collect(DeleteUserCollector(accountId, this@MainViewModel, observableUser.userCode))
        }
    }

    fun cancelDeleteUser() {
        val userCode = observableUser.userCode
        viewModelScope.launch {
            mainRepository.cancelDeleteUser().collect { state ->
                if (userCode != observableUser.userCode) return@collect
                if (state is ResultState.Success && state.data == true) {
                    accountDeletionState.value = ""
                    deleteUserTimeFlow.value = ""
                } else {
                    showMessage(state.errorCode ?: R.string.account_cancel_deletion_failed)
                }
            }
        }
    }

    /** A hidden command typed in the settings goes to the server. */
    fun applyCryptolalia(cryptolalia: Cryptolalia) {
        viewModelScope.launch { mainRepository.execCryptolalia(cryptolalia).collect(LogoutCollector(this@MainViewModel)) }
    }

    fun execCryptolalia(command: String) = applyCryptolalia(Cryptolalia(command))

    fun applyUserCommand(argument: String) = execCryptolalia(argument)

    fun deleteTag(tag: Tag) = removeUserTag(tag)

    // ---- the profile photo ----

    /** The picked picture goes to the cropper as it is; nothing when the picker was cancelled. */
    fun prepareProfilePhotoCrop(uri: Uri?): Uri? = uri

    /** The cropped picture is uploaded as the new avatar; its uri, or null when cropping failed. */
    fun applyCroppedProfilePhoto(result: CropImageView.CropResult): Uri? {
        val uri = result.uriContent?.takeIf { result.isSuccessful } ?: return null
        val context = buildMediaSelectionContext(MediaSelectionTarget.Avatar, SelectedMediaKind.Image)
        val ticket = mediaSelections.requestTicket(context) ?: return null
        if (!mediaSelections.tryAcquire(ticket, context, false)) {
            mediaSelections.release(ticket)
            return null
        }
        uploadAvatarImage(uri, ticket, SwitchLambda(this, coil.Coil.imageLoader(EltaTecApplication.context), 19))
        return uri
    }

    /** The cropped avatar picture, shown while it uploads. */
    @set:JvmName("assignAvatarImageUri")
    var avatarImageUri by mutableStateOf<Uri?>(null)

    fun setAvatarImageUri(uri: Uri) {
        avatarImageUri = uri
    }

    /** Uploads [uri] as the avatar for the selection [ticket]; [onUploaded] hears the new url. */
    internal fun uploadAvatarImage(uri: Uri, ticket: MediaSelections.Ticket, onUploaded: (String) -> Any?) {
        avatarUploading = true
        viewModelScope.launch {
            try {
                AvatarUploadLauncher(uri, this@MainViewModel, ticket) { onUploaded(it) }()
            } finally {
                avatarUploading = false
            }
        }
    }

    // ---- the event page ----

    val eventPageIndexes = mutableStateMapOf<String, EventPageIndex>()

    fun pageForCode(eventCode: String): EventPageIndex = eventPageIndexes[eventCode] ?: EventPageIndex.OVERVIEW

    fun switchEventPage(eventCode: String, page: EventPageIndex) {
        eventPageIndexes[eventCode] = page
    }

    fun refreshEventParticipant(eventCode: String) {
        if (eventCode.isBlank()) return
        webSocketClient.sendEvent(EventParticipantRequest(eventCode), "get_event_participant", true)
    }

    fun markMessagesRead() = clearUnreadCount(eventDetail.groupCode)

    /** The event's group chat. */
    fun openEventChat(eventCode: String, userCode: String) {
        val groupCode = eventDetail.takeIf { it.eventCode == eventCode }?.groupCode?.takeIf { it.isNotBlank() } ?: return
        findUserGroup(groupCode)?.let(::openGroupChat)
    }

    fun chatNeedParticipant() = showMessage(R.string.experience_chapter_error_not_participant)


    // ---- the planet map under the pages: what it reports, and pages that borrow it ----

    /** A resync the server asked for, waiting until the map is visible and ready. */
    var pendingMapReadyReport: Long? = null
    var mainMapCamera: UiStateMapCamera? = null
    var denseDeclutterZoom by mutableStateOf(0.0)
    var restoreBottomNavStateAfterPlanetMapBack = false
    var restoreBottomNavStateAfterPlanetNonGaeTabLeave: MainScreen? = null
    var mapScaffoldInteracted by mutableStateOf(false)

    /** The server learns whether the map is visible and ready. */
    fun reportPlanetMapState() {
        if (planetMapVisible && planetMapReady) {
            pendingMapReadyReport?.let { planetMapResyncSeq = it }
            pendingMapReadyReport = null
        }
        requestUiStateSync()
    }

    fun reportMainMapCamera(camera: UiStateMapCamera?) {
        if (camera == null || camera == mainMapCamera) return
        mainMapCamera = camera
        requestUiStateSync()
    }

    fun onDenseDeclutterZoomChanged(zoom: Double) {
        denseDeclutterZoom = zoom
    }

    fun resetMapScaffoldInteractionFlags() {
        mapScaffoldInteracted = false
    }

    /** A page on top that shows someone's map or a channel's planet in place of one's own. */
    val borrowedPlanetDestination: NavigationDestination?
        get() = when (val top = destinationStack.lastOrNull()) {
            is NavigationDestination.PlanetMap -> top
            is NavigationDestination.ChannelSquare ->
                top.takeIf { channelPageIndex(it.channelCode) == ChannelPageIndex.PLANET }
            is NavigationDestination.OneselfChannelSquare ->
                top.takeIf { channelPageIndex(it.channelCode) == ChannelPageIndex.PLANET }
            else -> null
        }

    fun borrowedChannelFor(destination: NavigationDestination?): Channel? = when (destination) {
        is NavigationDestination.ChannelSquare -> channelFor(destination.channelCode) ?: Channel(channelCode = destination.channelCode)
        is NavigationDestination.OneselfChannelSquare -> channelFor(destination.channelCode) ?: Channel(channelCode = destination.channelCode)
        else -> null
    }

    val experiencePageByGameId: MutableMap<String, ExperiencePageIndex> get() = experiencePageIndexByGameId


    // ---- contacts and the relationship storyline ----

    /** The contact whose page (storyline, card) is open. */
    val contactUser: MutableStateFlow<User> get() = addUser

    fun updateContactUser(user: User) {
        val index = contactItems.indexOfFirst { it.userCode == user.userCode }
        if (index >= 0) contactItems[index] = user
        if (addUser.value.userCode == user.userCode) updateAddUser(user)
    }

    fun manageUserContact(request: UserContactManagementRequest) {
        if (!sendContactRequest(request)) showMessage(R.string.network_disconnected)
    }

    fun sendContactManagementRequest(request: UserContactManagementRequest): Boolean = sendContactRequest(request)

    fun negotiateContact(action: ContactAction, irregularContact: User) {
        when (action) {
            ContactAction.ADD -> manageUserContact(UserContactManagementRequest("add", userCode = irregularContact.userCode))
            ContactAction.EDIT -> editMemo(irregularContact)
            ContactAction.BLOCK_FRAME -> requestContactCategoryChange(irregularContact)
        }
    }

    /** The avatar menu's Connect: the storyline with [contact] opens. */
    fun connectWithContact(contact: User) {
        setStoryLineUser(contact)
        navigate(NavigationDestination.Storyline)
    }

    /** The contact page opens on [user] to edit the remark. */
    fun editMemo(user: User) {
        updateAddUser(user)
        navigate(NavigationDestination.Contact)
    }

    fun updateTreeSpecies(userCode: String, species: RelationshipTreeSpecies) =
        setRelationshipTree(userCode, species.serverValue, null, false)

    /** Parting with a contact: the contact is deleted, then the tree lets them go. */
    fun enterRelationshipFarewell(userCode: String) {
        if (relationshipFarewell != null) return
        val farewell = RelationshipFarewell(System.nanoTime(), userCode, RelationshipFarewellPhase.ENTERING)
        relationshipFarewell = farewell
        if (sendContactRequest(UserContactManagementRequest("delete", userCode = userCode))) {
            relationshipFarewell = farewell.copy(phase = RelationshipFarewellPhase.CAPTURING)
        } else {
            finishRelationshipFarewell()
            showMessage(R.string.network_disconnected)
        }
    }

    /** The farewell note of [userCode] is taken from the capture: the farewell goes on to snap and release. */
    fun downloadFarewellNote(userCode: String) {
        if (relationshipFarewell?.userCode == userCode) continueRelationshipFarewell()
    }

    fun leaveStoryLine(userCode: String) {
        if (relationshipFarewell?.userCode == userCode) finishRelationshipFarewell()
    }

    fun openConversation(userCode: String) = openUserChat(userCode)

    fun handleUserAction(userCode: String) = openUserChat(userCode)

    fun onConversationOpened() = clearUnreadCount(socketFilterCode.value)

    @set:JvmName("assignChatSkipping")
    var chatSkipping by mutableStateOf(false)

    fun setChatSkipping(skipping: Boolean) {
        chatSkipping = skipping
    }

    fun onSearchById(code: String) {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return
        if (!userService.searchContactList(trimmed)) showMessage(R.string.network_disconnected)
    }


    // ---- what the activity's host composables read and set ----

    /** A timeline's "talk" action: the conversation opens once the host sees it. */
    var pendingTimelineConversationUser by mutableStateOf<User?>(null)
    /** A quoted post to show on the planet once the host sees it. */
    var pendingUnifiedPlanetLocation by mutableStateOf<UnifiedContentQuote?>(null)
    @set:JvmName("assignTimelineVisible")
    var timelineVisible by mutableStateOf(false)
    @set:JvmName("assignInputActive")
    var inputActive by mutableStateOf(false)
    @set:JvmName("assignSheetIndex")
    var sheetIndex by mutableStateOf(0)
    @set:JvmName("assignSheetExpanded")
    var sheetExpanded by mutableStateOf(false)
    /** The main bottom sheet waits to be shown. */
    var bottomSheetStateMain by mutableStateOf(false)
    @set:JvmName("assignExperienceSessionDetailOpen")
    var experienceSessionDetailOpen by mutableStateOf(false)
    /** The game session the chat reports on: (session id, game id). */
    var selectedGameSession: Pair<String, String>? = null
    /** The narrow sheet is to close to its peek height once. */
    @set:JvmName("assignConfirmCloseFrontLayerScaffold")
    var confirmCloseFrontLayerScaffold by mutableStateOf(false)
    var networkConnected by mutableStateOf(false)
    var chatMode by mutableStateOf(0)
    val pendingGroups = mutableStateListOf<UserGroupResponse>()
    val dynamicLayout: StateFlow<DynamicLayout> get() = composerSession._dynamicLayout
    val activityPanelContent: ActivityPanelContent get() = activityPanel.content
    val needsChatInitialization: Boolean get() = activityPanel.needsChatInitialization
    val mutableFrontLayerContentSignObserve: MutableLiveData<Int> get() = frontLayerContentSignObserve

    /** The first data of a session: contacts, groups and the running experiences. */
    fun loadMainData() {
        refreshContacts()
        contactService.getUserGroup()
        refreshActiveExperienceList()
    }

    fun clearTimelineState() {
        pendingTimelineConversationUser = null
    }

    fun showChatPresentation(chat: ChatPresentationState) = activityPanel.openChat(chat)

    fun setFrontLayerContent(sign: Int) = switchFrontLayer(sign)

    fun setPhonePermissionGranted(granted: Boolean) = setPhoneStateGranted(granted)

    fun setTimelineVisible(visible: Boolean) {
        timelineVisible = visible
    }

    fun selectQuote(quote: UnifiedContentQuote) {
        quotingUnifiedContent = quote
        pendingUnifiedPlanetLocation = null
    }

    fun setInputActive(active: Boolean) {
        inputActive = active
    }

    fun setCurrentScreen(screen: MainScreen) = updateHome(screen)

    fun navigateToPage(screen: MainScreen) = updateHome(screen)

    fun navigateToContent(contentCode: String) = openContent(contentCode)

    fun resetSheetState() {
        sheetIndex = 0
        sheetExpanded = false
    }

    fun setSheetIndex(index: Int) {
        sheetIndex = index
    }

    fun setSheetExpanded(expanded: Boolean) {
        sheetExpanded = expanded
    }

    fun clearBottomSheetPending() {
        bottomSheetStateMain = false
    }

    fun setExperienceSessionDetailOpen(open: Boolean) {
        experienceSessionDetailOpen = open
    }

    fun setConfirmCloseFrontLayerScaffold(confirm: Boolean) {
        confirmCloseFrontLayerScaffold = confirm
    }

    fun onSelectedGameSessionChanged() {
        requestUiStateSync()
    }

    fun openExperienceActivity(sessionId: String) = openGameSession(sessionId)

    /** The chat in the front layer is drawn again (after the activity came back). */
    fun refreshFrontLayer() = switchFrontLayer(frontLayerContentSign)

    fun setFrontLayerSheetVisible(visible: Boolean) = setFrontLayerVisible(visible)

    fun isChatPanelActive(): Boolean = frontLayerContentSign == 1 && activityPanel.visible

    /** The key of the open chat: its group or its user. */
    fun currentChatKey(): String =
        if (startChat.type == 1) startChat.group?.groupCode.orEmpty() else startChat.contactUser.userCode

    fun setChatVisible(visible: Boolean) = setChatScreenVisible(visible)

    fun updateChatMode(mode: Int) {
        chatMode = mode
    }

    /** A sent message ends the highlight of its chat. */
    fun onMessageSent() = clearHighlightedContact(currentChatKey())

    /** Sends [text] as a plain text message to the open chat; false when the socket refused it. */
    fun sendMessage(text: String): Boolean =
        webSocketClient.sendMessage(SendMessageStruct(currentChatKey(), startChat.type, 0, text), null)

    /** The running experiences changed for [gameId]: the home notifications are asked again. */
    fun refreshHomeNotifications(gameId: String? = null) = refreshActiveExperienceList()

    // ---- a dropped connection ----

    /** A contact category change the server can no longer confirm is taken back. */
    internal fun revertPendingContactCategory(category: PendingContactCategory) = rollbackPendingContactChange(this, category)

    /** Requests sent on the dropped connection are no longer awaited. */
    fun clearPendingRequests() {
        threadRequests.inFlight = null
        threadLoading = false
        loadingContentCodes.clear()
        pendingParticipationRequests.clear()
        reviewRequestId = null
    }

    /** What the dropped connection was following (the nearby search) ends with it. */
    fun clearActiveSubscriptions() {
        nearbySearchActive = false
        nearbySearchConnectionId = null
    }


    // ---- the composer, by the names the screens use ----

    val mediaUploadState: ContentUploadSession get() = contentUpload

    fun setUploadPending(pending: Boolean) {
        composerSession.composerPendingFlag = pending
    }

    fun clearUploadState() = resetUploadState()

    /** A post on the planet needs the place it stands on. */
    fun canSubmitComposer(): Boolean =
        activityPanelPage != ActivityPanelPage.ComposePlanetPost || composerSession._squareCreationH3Cell.value != null

    /** The channel is fixed while the post is a reply, a comment or a quote of another post. */
    val composerChannelSelectionLocked: Boolean
        get() = composerSourceContentCode != null || composerSession.composerCommentRouteLocked

    /** Leaves the composer: 1 keeps the post as a draft, any other reason drops the edit. */
    fun dismissComposer(completion: ComposerPublicationCompletion?, reason: Int) {
        if (reason == 1) setComposerSaveAsDraft(true) else studioService.cancelEdit()
        completion?.let { dismissPublicationCompletion(true, it.generation) }
        clearComposer()
    }

    /** Leaving the planet composer forgets where the post was to stand. */
    fun clearPlanetPostContext() {
        composerSourceContentCode = null
    }


    // ---- experiences opened from the screens ----

    /** The playback screen's state, which the ribbon's actions read. */
    var experiencePlayback by mutableStateOf<PlaybackUiState?>(null)

    /** Sharing a playback exports it as a video first. */
    fun shareExperiencePlayback(ui: PlaybackUiState?) {
        if (ui != null && ui.playable && ui.export == null) ui.onExport?.invoke()
    }

    /** A game marker's detail: the experience page of [gameId] opens. */
    fun setExperienceMapDetailTarget(h3Cell: String, title: String, gameId: String) {
        if (gameId.isBlank()) return
        navigate(NavigationDestination.ExperienceDetail(gameId, true))
    }


    /** The posts waiting for review ([relationState] "pending"), of one author or of all. */
    fun requestReviewList(relationState: String, cursor: ContentCursor?, userCode: String?, forceRefresh: Boolean) {
        reviewRequestFailed = false
        reviewRequestId = unifiedContentService.requestContentList(
            surface = "square", userCode = userCode, relationState = relationState, cursor = cursor, forceRefresh = forceRefresh,
        )
        if (reviewRequestId == null) reviewRequestFailed = true
    }


    // ---- threads, posts and layouts opened from cards and menus ----

    /** Where the open thread was entered from (the planet, a borrowed planet, ...). */
    var contentThreadOrigin by mutableStateOf<String?>(null)

    val activeContentThread: NavigationDestination.ContentThread?
        get() = destinationStack.lastOrNull() as? NavigationDestination.ContentThread

    /** The thread a refresh was asked for and the token of that request (see ContentThreadLoadingReset). */
    val pendingContentThread: NavigationDestination.ContentThread? get() = activeContentThread
    var pendingContentThreadToken = 0L
        private set
    val contentThreadRequestId: Long get() = pendingContentThreadToken

    fun setContentThreadRefreshing(refreshing: Boolean) {
        threadLoading = refreshing
    }

    fun openContentThread(contentCode: String, origin: String) {
        if (contentCode.isBlank()) return
        contentThreadOrigin = origin
        navigate(NavigationDestination.ContentThread(contentCode))
        reopenThread(contentCode)
    }

    fun setComposerSeriesTarget(contentCode: String?) = composerSession.setComposerSeriesTarget(contentCode)

    /** The composer opens to continue the series of [square]. */
    fun setCreateTarget(square: Square) = setComposerSeriesTarget(square.contentCode)

    /** A post opened from a card: a dated text post shows its place on the planet and is quoted into the chat
     *  (MainScreen applies [pendingUnifiedPlanetLocation]), a layout opens its detail, anything else cannot open. */
    fun openUnifiedContent(squareId: Int) {
        val item = contentStore.getItemById(squareId) ?: return
        when (val target = resolveOpenTarget(item)) {
            is UnifiedContentOpenTarget.Planet -> pendingUnifiedPlanetLocation = target.reference
            UnifiedContentOpenTarget.Detail -> openContent(item.contentCode)
            UnifiedContentOpenTarget.Unavailable -> Unit
        }
    }

    fun searchUser(code: String) = onSearchById(code)

    fun openById(userCode: String) = openUserProfile(userCode)

    fun beginEdit(response: GridContentResponse) = editContent(response.squareContent.contentCode)

    fun handleSquareAction(squareId: Int) = openUnifiedContent(squareId)

    fun plusOneSquare(context: Context, square: Square) {
        if (!unifiedContentService.addPlus(1, square.contentCode)) showMessage(R.string.network_error_retry)
    }

    /** The report of a post goes out as a status message. */
    fun reportContent(activity: ComponentActivity) = queueStatusMessage(R.string.menu_report_content)

    fun openLayout(layout: DynamicLayout) = applyLayout(layout)

    fun onPlainAction() {
        showGroupInformation = true
    }

    /** The square's layout follows the store unless a detail page holds it still. */
    var squareLayoutUpdateEnabled by mutableStateOf(true)
    var scrollTargetSquareId by mutableStateOf<Int?>(null)

    fun enablesSquareLayoutUpdate(enabled: Boolean) {
        squareLayoutUpdateEnabled = enabled
    }

    fun scrollToSquareId(square: Square) {
        scrollTargetSquareId = square.id
    }

    /** [replaceTop]: the page on top gives way to [destination]. */
    fun navigateTo(destination: NavigationDestination, replaceTop: Boolean) {
        if (replaceTop) popDestination()
        navigate(destination)
    }

    /** The interest in a post's channel follows its score. */
    fun squareInterestUpdate(interest: UserInterest) {
        val channelCode = contentStore.getItemById(interest.squareId)?.channelCode ?: return
        squareService.updateInterest(channelCode, interest.score)
    }


    // ---- review of replies (unread comments) ----

    /** The item of the open thread, as the square shows it. */
    val showUnreadCommentItem: Square? get() = contentThreadSelection.project(contentStore)

    fun squaresForList(key: ContentListKey): List<Square> =
        contentStore.lists.value[key]?.response?.squareContent.orEmpty()
            .map { it.toSquareProjection(contentStore::getOrAssignId) }

    /** Deletes one's own post; [onResult] hears whether the server did. */
    fun deleteContentRecord(contentCode: String, onResult: (Boolean) -> Unit = {}) {
        pendingUnifiedDeleteCallbacks.getOrPut(contentCode) { mutableListOf() } += onResult
        if (!unifiedContentService.deleteContent(contentCode)) {
            pendingUnifiedDeleteCallbacks.remove(contentCode)
            showMessage(R.string.network_error_retry)
            onResult(false)
        }
    }

    fun openContentOnSquare(squareId: Int) {
        scrollTargetSquareId = squareId
        updateHome(MainScreen.Square)
    }

    /** Approves ([approve]) or rejects a reply to one's post; [onDone] hears the outcome. */
    fun retryUnifiedModeration(contentCode: String, approve: Boolean, onDone: (Boolean) -> Unit) {
        val relationId = contentStore.getResolvedItem(contentCode)?.relationId ?: return onDone(false)
        pendingUnifiedModerationCallbacks.getOrPut(relationId) { mutableListOf() } += onDone
        pendingUnifiedModerationApprovals[relationId] = approve
        if (!webSocketClient.sendEvent(ContentRelationModerateRequest(relationId, approve), "content_relation_moderate", false)) {
            pendingUnifiedModerationCallbacks.remove(relationId)
            pendingUnifiedModerationApprovals.remove(relationId)
            onDone(false)
        }
    }

    fun openReviewAttributes(square: Square) = navigate(NavigationDestination.ReviewAuthor(square.userCode))


    // ---- feedback, the profile's public text, timelines ----

    fun showFeedback(message: String, cue: InterfaceSoundCue?, durationMillis: Long) = showMessage(message, cue, durationMillis)

    fun showFeedbackMessage(message: String, soundCue: InterfaceSoundCue?, durationMillis: Long) =
        showMessage(message, soundCue, durationMillis)

    fun showMessageWithSound(message: String, cue: InterfaceSoundCue?, durationMillis: Long) =
        showMessage(message, cue, durationMillis)

    val userGroupApi: ContactService get() = contactService

    /** One's self introduction, as the public information card edits it. */
    /** Adds the link [text] to the public profile; its network is named by the link's host. */
    fun updateOpenProfilePublicInformation(text: String) {
        val url = text.trim()
        val snsType = Uri.parse(url).host?.removePrefix("www.")?.substringBefore('.') ?: url
        val user = observableUser.toUser().let { it.copy(sns = it.sns + SnsLink(snsType, url)) }
        settingUserInfo(user)
        userService.updateUserInfo(user)
    }

    /** A timeline row opens what it tells of: a post, a thread, a search, a game's route, or a talk with the other user. */
    fun onTimelinePrimaryAction(timeline: TimelineResponse) {
        DispatchedLambda(timeline, this, 10)()
    }

    fun closeExperienceDetail() {
        if (destinationStack.lastOrNull() is NavigationDestination.ExperienceDetail) popDestination()
    }


    // ---- the personal wiki, the composer's schedule, channels picked as topics ----

    fun scheduleDate(date: Instant) = setComposerScheduledTime(date)

    fun removeSection(itemId: Int) = userService.deleteUserEncyclopedia(itemId)

    /** Reads the wiki aloud: its playlist goes to the shared media player. */
    internal fun playWikiPlaylist(context: Context, playlist: WikiPlaylist.Available) =
        MediaPlayerHost.obtainManager(context).playList(playlist.items)

    /** A post's comments: its detail is asked for and the comments page opens. */
    fun getContentDetail(item: ContentItem) {
        unifiedContentService.getContent(item.contentCode)
        navigate(NavigationDestination.Comments(item.contentCode))
    }

    fun selectTopicByChannelClick(channel: Channel) = setSelectedSelfChannel(channel)


    /** A picture picked for the profile card import: its code is read and the person looked up. */
    fun onMediaSelected(selectionId: String, uri: Uri?) {
        val ticket = mediaSelections.takeTicket(selectionId) ?: return
        val context = buildMediaSelectionContext(MediaSelectionTarget.Card, SelectedMediaKind.Image)
        if (uri == null || !mediaSelections.tryAcquire(ticket, context, false)) {
            mediaSelections.release(ticket)
            return
        }
        profileCardImport.importCard(
            EltaTecApplication.context,
            uri,
            ::isConnected,
            { isTicketCurrent(ticket) },
            userService::searchContactList,
        )
        profileCardImport.job?.invokeOnCompletion { mediaSelections.release(ticket) } ?: mediaSelections.release(ticket)
    }


    /** A channel named on a card: its owner's page of it opens. */
    fun openUserChannel(userCode: String, avatarImageUrl: String, channelCode: String, channelName: String) {
        if (channelCode.isBlank()) return
        openChannel(User(userCode = userCode, avatarImageUrl = avatarImageUrl), Channel(channelCode = channelCode, channelName = channelName))
    }

    fun getSquareChannelScreen(userCode: String, avatarImageUrl: String, channelCode: String, channelName: String) =
        openUserChannel(userCode, avatarImageUrl, channelCode, channelName)


    /** The composer's text, as typed: the server's edit follows it. */
    fun updateSquareText(text: String) {
        composerSession.composerTextContent = text
        studioService.editText(text, null)
    }

    /** The cup size changed: the draft's text is laid out again. */
    fun updateSquareDraft() {
        composerSession.composerTextContent?.let { studioService.editText(it, null) }
    }

    fun toggleInterest(interest: UserInterest) = squareInterestUpdate(interest)

    /** The interests the user picked, as the list input last gave them. */
    var interestList by mutableStateOf<List<String>>(emptyList())

    fun updateInterestList(interests: List<String>) {
        interestList = interests
    }


    /** A token the socket may connect with: the stored one, refreshed when it is old or was [currentToken] and refused. */
    suspend fun resolveValidToken(currentToken: String?): String? =
        mainRepository.tokenRefreshCoordinator.validAccessToken(currentToken)


    fun handleIntent(intent: MainIntent) {
        when (intent) {
            is MainIntent.SetSelectedMenu -> circlesSelectedMenu = intent.menu.orEmpty()
        }
    }


    /** The page bounds and density each square list was last laid out with. */
    val liveContainerSizes = mutableMapOf<ContentListKey, Pair<SquarePageBounds, Density>>()

    fun updateLiveContainerSize(key: ContentListKey, bounds: SquarePageBounds, density: Density) {
        liveContainerSizes[key] = bounds to density
    }


    /** The upload that ran in the background stopped: its state goes, unless the session changed meanwhile. */
    fun onBackgroundUploadStopped() {
        val sessionGeneration = unifiedContentService.sessionGeneration
        viewModelScope.launch {
            if (sessionGeneration == unifiedContentService.sessionGeneration) resetUploadState()
        }
    }


    // ---- the names the Java actions call ----

    fun findContent(contentCode: String): ContentItem? = contentStore.getResolvedItem(contentCode)

    fun findContentByCode(contentCode: String): ContentItem? = findContent(contentCode)

    fun openContent(item: ContentItem?) {
        item?.let { openContent(it.contentCode) }
    }

    /** The post [postId] (its content code) as the square shows it. */
    fun resolvePost(postId: String): Square = getSquare(postId)

    /** The composer opens on [square] to edit it. */
    fun setEditTarget(square: Square) {
        editingSquare = square
        unifiedContentService.editContent(square.contentCode, getMeasuredSize())
    }

    fun deletePost(postId: String) = deleteContentRecord(postId)

    fun reportPost(postId: String) = queueStatusMessage(R.string.menu_report_content)

    fun sharePost(square: Square) = showSquare(square, SquareDetailViewMode.SHARE)

    fun navigateToRoute(route: String) = navigateTo(route)

    fun onActivityResumed() {
        requestUiStateSync()
    }

    fun onContentCreateDismissed() = activityPanel.exitCreation()

    fun onDestinationSelected(destination: NavigationDestination) = navigate(destination)

    /** The channel picked in the composer's sheet. */
    fun selectChannel(channel: Channel, fromSheet: Boolean) = setSquareChannelCodeWs(channel.channelCode)

    fun openProfile(userCode: String) = openUserProfile(userCode)

    /** Sends the post [contentCode] to the planet cell [planetCode]. */
    fun sendContent(contentCode: String, planetCode: String?) = openSendToPlanetFocused(contentCode, planetCode)

    fun setComposerLocation(h3Cell: String?) = composerSession.setComposerLocation(h3Cell)

    fun setSheetVisible(visible: Boolean) = setFrontLayerSheetVisible(visible)

    fun updateFrontLayerState(collapsed: Boolean) = setFrontLayerCollapsed(collapsed)

    /** The storyline opens on [user]. */
    fun setStoryLineUser(user: User) = updateAddUser(user)

    fun refreshPlanet() = resyncPlanetMap()


    fun handleSquareAction(square: Square) = openSquare(square)

    /** The square's icon in the tab row selects the square. */
    fun handleSquareSelect() = updateHome(MainScreen.Square)

    /** A revealed post counts as seen. */
    fun handleContentCode(contentCode: String) = acknowledgeContent(contentCode)

    fun handleSquareId(squareId: Int) = openUnifiedContent(squareId)

    fun selectCode(userCode: String, select: Boolean) {
        if (select) selectUser(userCode)
    }

    fun resolveCode(userCode: String): User? = userByCode(userCode)


    // ---- more of the screens' names for the same steps ----

    /** The chat may be skipped while it is the front layer and no skip is running. */
    fun canSkipChat(): Boolean = !chatSkipping && frontLayerContentSign == 1

    fun setChatSkipped(skipped: Boolean) = setChatSkipping(skipped)

    suspend fun skipChat() = skipChatDelay(this)

    /** A channel opens unless a change of the channels is still waiting for the server. */
    fun canEnterChannel(channelId: Int): Boolean = !channelMutationInFlight

    /** A retry would cancel the uploads still blocking it, so it asks first. */
    val contentUploadNeedsReuploadConfirmation: Boolean get() = blockingContentUploadSessionIds.isNotEmpty()

    fun consumePublicationCompletion(force: Boolean, generation: Long): Boolean = dismissPublicationCompletion(force, generation)

    fun openUserPage(userCode: String) = openUserProfile(userCode)

    fun setMenuExpanded(expanded: Boolean) = setSideMenuOpen(expanded)

    fun setSelectedUser(user: User) = updateAddUser(user)

    fun openSearch(code: String) = onSearchById(code)

    fun clearSession() = resetMainState()

    fun isPlanetMode(planet: PlanetViewModel): Boolean = currentScreen == MainScreen.Planet

    val navigationStack: List<NavigationDestination> get() = destinationStack

    fun navigateToRoot(screen: MainScreen) {
        clearNavigation()
        updateHome(screen)
    }

    fun navigateActivityPanel(page: ActivityPanelPage) = showActivityPanelPage(page)

    /** The composer opens, continuing the series of [seriesTarget] when one is given. */
    fun openComposer(seriesTarget: String? = null) {
        seriesTarget?.let(::setComposerSeriesTarget)
        showActivityPanelPage(ActivityPanelPage.Create)
    }

    fun resetComposer() = resetComposerState()

    /** A draft of the drafts list waiting to be loaded into the composer; dropped when another post is begun. */
    var pendingComposerDraft: Square? = null

    /** The front layer the composer stands in. */
    val composerPanel: ActivityPanelCoordinator get() = activityPanel

    fun setExperienceSummarySaveRequest(request: Boolean) {
        experienceSummarySaveRequest = request
    }

    /** The overlay over the planet, as the shell shows it. */
    inner class PlanetOverlayState {
        val visible: Boolean get() = overlayVisible
    }

    val planetOverlayState = PlanetOverlayState()

    /** The option the settings command list tells of (enabled or disabled). */
    val optionEnabled = mutableStateOf(false)

    /** The story line page blurs its window behind the farewell. */
    var windowBlur by mutableStateOf(false)

    /**
     * Text typed in the settings dialog goes to the server as a command; false (the text stays in
     * the field) when it is blank or the connection is down.
     */
    fun submitText(text: String, attachment: Uri?): Boolean {
        if (text.isBlank() || !isConnected()) return false
        execCryptolalia(text.trim())
        return true
    }

    /** The post whose series the composer continues. */
    @set:JvmName("assignComposerSeriesTarget")
    var composerSeriesTarget: String?
        get() = composerSeriesTargetContentCode
        set(value) = setComposerSeriesTarget(value)

    fun setComposerEditingTarget(square: Square?) {
        editingSquare = square
    }

    fun clearComposerSelection() = clearComposerMedia()

    fun setEventParticipants(response: EventParticipantResponse, requestId: String?) = onEventParticipants(response, requestId)

    fun openEventDetail(event: EventResponse) = updateEventDetail(event)

    /** The adventure summary waits to be saved as a picture. */
    @set:JvmName("assignExperienceSummarySaveRequest")
    var experienceSummarySaveRequest by mutableStateOf(false)

    private companion object {
        /** The destinations that carry no data, reachable by their route string. */
        val routeDestinations = listOf(
            NavigationDestination.Profile, NavigationDestination.Contact, NavigationDestination.Creations,
            NavigationDestination.PrivacyPolicy, NavigationDestination.CreatorStats,
            NavigationDestination.SquareDetail, NavigationDestination.Storyline,
            NavigationDestination.ChannelManagement, NavigationDestination.Drafts,
            NavigationDestination.EventDetail, NavigationDestination.UnreadComments,
            NavigationDestination.ExperienceSummary, NavigationDestination.ExperiencePurchases,
        )
    }

    // Last in the class, so every state the handlers touch stands before the first message.
    init {
        // The square's content messages, one at a time in arrival order.
        viewModelScope.launch { squareService.observeMessages().collect { enqueueSquareContentMessage(it) } }
    }
}

/** How far a user is signed in: nobody, a guest whose registration is not complete, or a member. */
enum class AvatarScope {
    NONE, GUEST, MEMBER;

    fun guestOrHigher(): Boolean = this >= GUEST
}

/** The flags of a composer generation; a new connection clears them. */
class ComposerGeneration {
    var generating by mutableStateOf(false)
    var stopRequested by mutableStateOf(false)
}
