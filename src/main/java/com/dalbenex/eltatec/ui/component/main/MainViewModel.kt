package com.dalbenex.eltatec.ui.component.main

import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.local.BusinessDataCache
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
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.eltatec.ui.component.main.screen.MainScreen
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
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
    val unifiedContentService: UnifiedContentService,
    val businessDataCache: BusinessDataCache,
    val onlineModeManager: OnlineModeManager,
    val userService: UserService,
) : ViewModel() {

    // Other names the callers use for the same services.
    val repository: MainRepository get() = mainRepository
    val contentService: UnifiedContentService get() = unifiedContentService
    val webSocketClient get() = EltaTecApplication.webSocketClient

    // ---- navigation: a main tab or a destination page on top of it ----

    var currentScreen by mutableStateOf(MainScreen.Home)
    var previousScreen by mutableStateOf(MainScreen.Home)
    var viewState by mutableStateOf<ViewState>(ViewState.MainPage(MainScreen.Home))

    /** Destinations opened on top of the current tab, the last one shown. */
    val destinationStack = mutableStateListOf<NavigationDestination>()

    var activityPanelPage by mutableStateOf(ActivityPanelPage.Start)

    /** 1 while the chat is open in the front layer. */
    var frontLayerContentSign by mutableStateOf(0)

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

    fun onTabSelected(screen: MainScreen, planetViewModel: PlanetViewModel) = updateHome(screen)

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

    fun showFeedback(resId: Int) = showMessage(resId, InterfaceSoundCue.Error)

    fun showError(message: String) = showMessage(message, InterfaceSoundCue.Error)

    fun showErrorRes(resId: Int) = showMessage(resId, InterfaceSoundCue.Error)

    fun showToast(resId: Int) = showToast(EltaTecApplication.context.getString(resId))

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
    val profileUser = MutableStateFlow(User())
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

    fun getUser(userCode: String): User? = findUser(userCode)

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
    var pendingGameActivitySessionId by mutableStateOf<String?>(null)

    fun setPendingGameActivitySessionId(sessionId: String?) {
        pendingGameActivitySessionId = sessionId
    }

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
}
