package com.dalbenex.eltatec.ui.component.main

import androidx.savedstate.serialization.SerializationMapper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.MutableLiveData
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.PlanetGameHint
import com.dalbenex.eltatec.data.model.websocket.PlanetGameHintIcon
import com.dalbenex.eltatec.data.model.websocket.ContentCodeRequest
import com.dalbenex.eltatec.data.model.websocket.ContentMutationResponse
import com.dalbenex.eltatec.data.model.websocket.ContentTime
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.map.UserOnMapItem
import com.dalbenex.eltatec.data.model.websocket.ContentSeries
import com.dalbenex.eltatec.data.model.websocket.EventItemResponse
import com.dalbenex.eltatec.data.model.websocket.ContentViewport
import com.dalbenex.eltatec.data.model.websocket.ContentViewportPoints
import com.dalbenex.eltatec.data.model.websocket.EventStatusBarResponse
import com.dalbenex.eltatec.data.model.websocket.MapCircle
import com.dalbenex.eltatec.data.model.websocket.PlanetGameMarker
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.GameLocationDemand
import com.dalbenex.eltatec.location.GameLocationTracking
import com.dalbenex.eltatec.location.LocationConsumer
import com.dalbenex.eltatec.location.LocationTrackingMode
import com.dalbenex.eltatec.ui.component.main.navigation.PlanetMapMode
import com.dalbenex.eltatec.utils.H3Location
import com.dalbenex.eltatec.utils.LocationSnapshot
import com.dalbenex.eltatec.utils.LocationSnapshotSource
import com.dalbenex.eltatec.utils.pay.WechatPayResultBus
import com.eltatec.ui.component.main.screen.MapTransitionItem
import com.eltatec.ui.component.main.screen.PlanetBubblePresentation
import com.eltatec.ui.component.main.screen.PlanetPostLayout
import com.eltatec.ui.component.main.screen.PlanetPostMarkerState
import com.eltatec.ui.component.main.screen.PlanetSpotlightController
import com.mapbox.geojson.Polygon
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.CameraState
import com.dalbenex.eltatec.data.model.websocket.EventRequest
import java.util.UUID
import java.time.temporal.ChronoUnit
import java.time.Instant
import android.content.Context
import android.location.Location
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.EventSeenAddResponse
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.data.model.websocket.FcEventUserStats
import com.dalbenex.eltatec.data.model.websocket.toCheckinProjection
import com.dalbenex.eltatec.data.model.websocket.toSquareProjection
import kotlinx.coroutines.flow.asStateFlow
import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.GeoGameState
import com.dalbenex.eltatec.data.websocket.service.PlanetGameDiscovery
import com.eltatec.ui.component.main.screen.ActivityAreaFrame
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.EventSeenAddRequest
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GamePurchaseDetail
import com.dalbenex.eltatec.data.model.websocket.GameSession
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.data.model.websocket.GeoGameResult
import com.dalbenex.eltatec.data.model.websocket.RealtimeActivityItem
import com.dalbenex.eltatec.data.websocket.service.CheckinService
import com.dalbenex.eltatec.data.websocket.service.EventService
import com.dalbenex.eltatec.data.websocket.service.ExperienceService
import com.dalbenex.eltatec.data.websocket.service.PlanetService
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService
import com.dalbenex.eltatec.utils.ContentBusinessTime
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@HiltViewModel
class PlanetViewModel @Inject constructor(
    val planetService: PlanetService,
    val checkinService: CheckinService,
    val experienceService: ExperienceService,
    val businessDataCache: BusinessDataCache,
    val unifiedContentService: UnifiedContentService,
    val eventService: EventService,
) : ViewModel() {

    // ---- the experience shop and the purchases (see PlanetViewModel_Experience) ----

    val experienceShopGames = mutableStateListOf<GameCatalogDetail>()
    val experiencePurchasedGames = mutableStateListOf<GamePurchaseDetail>()
    var experienceCatalogLoading by mutableStateOf(false)
    var experiencePurchasesLoading by mutableStateOf(false)
    var experiencePurchasesLoaded by mutableStateOf(false)
    var experienceShopError by mutableStateOf<String?>(null)
    var experienceShopListRequest: String? = null
    var experiencePurchaseListRequest: String? = null
    var experienceRetryShopList = false
    var experienceRetryPurchaseList = false
    var experiencePurchaseRevision by mutableStateOf(0L)

    // A purchase: the order is created, then paid, then polled until the server settles it.
    var experiencePurchasePhase by mutableStateOf(ExperiencePurchasePhase.IDLE)
    var experiencePurchaseFailReason by mutableStateOf<ExperiencePurchaseFailReason?>(null)
    var experiencePurchaseServerMessage by mutableStateOf<String?>(null)
    var experiencePurchasingGameId by mutableStateOf<String?>(null)
    var experiencePurchaseGeneration = 0L
    var experiencePendingGameId = ""
    var experiencePendingOrderId = ""
    var experiencePendingOutTradeNo = ""
    var experiencePendingStoreProvider = ""
    var experienceOrderResponsePending = false
    var experiencePollJob: Job? = null
    // The planet's socket messages wait for it: the connected-session setup ends it (cancel).
    var pendingRefresh: Job = Job()

    // ---- the running game sessions ----

    internal val experienceTeam = ExperienceTeamState()
    val experienceActivities = mutableStateListOf<RealtimeActivityItem>()
    var experienceSession by mutableStateOf<GameSession?>(null)
    var experienceSessionDetail by mutableStateOf<GameDetail?>(null)
    var experienceDetailTargetSessionId by mutableStateOf<String?>(null)
    internal var experienceControlTarget by mutableStateOf<Pair<String, SessionAction>?>(null)
    var experienceControlLoading by mutableStateOf(false)
    var experienceErrorMessage by mutableStateOf<String?>(null)
    var experiencePendingStartGameId: String? = null
    var experienceResumeAfterDetail: String? = null
    internal var experiencePauseRequested = false
    var pendingHomeSessionId: String? = null
    var experienceGeoResult by mutableStateOf<GeoGameResult?>(null)
    var experienceGamePerspective by mutableStateOf<String?>(null)
    @set:JvmName("assignExperienceMode")
    var experienceMode by mutableStateOf(false)
    var experienceBindingKey: String? = null
    var experienceListConnection: Long? = null
    val experienceFailedModelUrls = mutableSetOf<String>()
    var experienceOverviewRequest by mutableStateOf(0)

    fun isInExperienceMode(): Boolean = experienceMode

    fun setExperienceMode(enabled: Boolean) {
        experienceMode = enabled
    }

    // ---- the game hint banner on the planet ----

    var planetGameHintTitle by mutableStateOf<String?>(null)
    var planetGameHintSubTitle by mutableStateOf<String?>(null)
    var planetGameHintIcon by mutableStateOf<PlanetGameHintIcon?>(null)
    var planetGameHintBannerColor by mutableStateOf<String?>(null)

    // ---- events on the planet ----

    val events = mutableStateListOf<EventResponse>()
    val upcomingEvents = mutableStateListOf<EventResponse>()
    var openedLiveEventCode by mutableStateOf<String?>(null)
    val closedActivityPages = mutableStateListOf<String>()
    val pendingEventDetailRequests = mutableSetOf<String>()

    // ---- the signed-in account the answers belong to ----

    /** The user code and content session generation of the signed-in account, the pair the playback screen asks routes for. */
    fun currentAccount(): Pair<String, Long> =
        (businessDataCache.currentSession().owner ?: "") to unifiedContentService.sessionGeneration

    // ---- route playback (see PlanetViewModel_RoutePlayback) ----

    val routePlayback = RoutePlaybackState()
    var routePlaybackTimeout: Job? = null

    /** Loads the recorded route of [sessionId] for [owner]. */
    fun loadRoutePlayback(sessionId: String, owner: Pair<String, Long>) {
        if (routePlayback.owner == owner && routePlayback.sessionId == sessionId &&
            routePlayback.phase != RoutePlaybackState.Phase.FAILED
        ) return
        sendRoutePlayback(routePlayback.start(owner, sessionId))
    }

    // ---- chapter activities (see PlanetViewModel_ChapterActivities) ----

    internal val chapterActivities = ChapterActivityState()
    val chapterRequestTimeouts = mutableMapOf<String, Job>()

    // ---- the planet game on the map (see PlanetViewModel_PlanetGame) ----

    var experienceRuntimeState by mutableStateOf<GeoGameState?>(null)
    var pendingPlanetMapResyncSeq by mutableStateOf<Long?>(null)
    var lastPlanetMapSeq: Long? = null
    var lastPlanetMapFrameSummary: String? = null
    var lastFramedReadyIds: List<String>? = null

    /** The map's characters play again from the last captured game state: a resync from that state is asked for. */
    fun playCharacterInteractionVideoFromCaptures() {
        if (pendingPlanetMapResyncSeq == null) lastPlanetMapSeq?.let { pendingPlanetMapResyncSeq = it }
    }
    var planetAreaFrame by mutableStateOf<ActivityAreaFrame?>(null)
    var gameLocationMapVisible by mutableStateOf(false)
    var planetMarkerCatalogConnection: Long? = null
    internal val planetGameDiscovery: PlanetGameDiscovery get() = unifiedContentService.planetGameDiscovery

    internal val planetBottom = PlanetBottomState()
    @set:JvmName("assignPendingPlanetBottomLayout")
    var pendingPlanetBottomLayout by mutableStateOf<DynamicLayout?>(null)
    @set:JvmName("assignPendingPlanetBottomDetail")
    internal var pendingPlanetBottomDetail by mutableStateOf<PlanetGameDetailTarget?>(null)

    fun setPendingPlanetBottomLayout(layout: DynamicLayout) {
        pendingPlanetBottomLayout = layout
    }

    internal fun setPendingPlanetBottomDetail(target: PlanetGameDetailTarget) {
        pendingPlanetBottomDetail = target
    }

    // ---- the device location the map shows ----

    var lastLatitude = 30.2568907
        set(value) { field = value; lastLocationTime = System.currentTimeMillis() }
    var lastLongitude = 120.159938
        set(value) { field = value; lastLocationTime = System.currentTimeMillis() }
    var lastLocationAccuracy by mutableStateOf(0.0)
    private var lastLocationTime = 0L

    /** The last location the map reported, null before the first fix. */
    fun latestLocation(): Location? = lastLocationTime.takeIf { it > 0L }?.let { time ->
        Location("planet").apply {
            latitude = lastLatitude
            longitude = lastLongitude
            if (lastLocationAccuracy > 0.0) accuracy = lastLocationAccuracy.toFloat()
            this.time = time
        }
    }

    fun currentLocation(): Location? = latestLocation()

    fun lastGeoLocation(): Location? = latestLocation()

    /** The game's last own sample (AppLocationManager.latestGameSample) at the time it was taken, else the map's last fix. */
    fun latestGameLocation(): Location? = gameLocationTracking?.manager?.state?.value?.latestGameSample?.let {
        Location("game").apply { latitude = it.latitude; longitude = it.longitude; accuracy = it.accuracy.toFloat(); time = it.receivedAt }
    } ?: latestLocation()

    val planetLocation = PlanetLocationSampler(viewModelScope, ::latestGameLocation, MainSwitchLambda(17))
        .apply { onSamplingChanged = ::setPlanetLocationDemandActive }

    /** What background game tracking follows: the game's demand for location, and the app in front. */
    private val gameLocationDemand = MutableStateFlow(GameLocationDemand(active = false, foreground = false))
    @JvmField var gameLocationTracking: GameLocationTracking? = null

    /** The sampler tells whether the planet game demands the location. */
    fun setPlanetLocationDemandActive(active: Boolean) {
        gameLocationDemand.value = gameLocationDemand.value.copy(active = active)
        if (!active) planetLocation.reset()
    }

    // ---- experiences: map detail, launch commands and session signals ----

    val experienceMapDetail = ExperienceMapDetail()
    val experienceEnvironment = "production"
    @set:JvmName("assignExperienceSelectedGame")
    var experienceSelectedGame by mutableStateOf<GameCatalogDetail?>(null)
    internal val experienceLaunchChannel = Channel<ExperienceLaunchCommand>(Channel.UNLIMITED)
    internal val experienceLaunchCommands = experienceLaunchChannel.receiveAsFlow()

    init {
        // WeChat's answer (WXPayEntryActivity posts it on the bus) settles the purchase being paid.
        viewModelScope.launch { WechatPayResultBus.results.collect(PlanetPaymentResultCollector(this@PlanetViewModel)) }
    }
    val experienceSessionStartedChannel = Channel<String>(Channel.UNLIMITED)
    val experienceSessionStartedEvents = experienceSessionStartedChannel.receiveAsFlow()
    val experienceSessionEndedChannel = Channel<String>(Channel.UNLIMITED)
    val experienceSessionEndedEvents = experienceSessionEndedChannel.receiveAsFlow()

    /** Asks again for the shop, the purchases and the sessions the experience shows. */
    fun refreshExperienceState() {
        requestShopList()
        requestPurchaseList()
    }

    // ---- the galaxy ribbon and the join prompt, hidden while a game page covers them ----

    var galaxyRibbonAndJoinPromptHidden by mutableStateOf(false)

    fun hideGalaxyRibbonAndJoinPrompt() {
        galaxyRibbonAndJoinPromptHidden = true
    }

    fun restoreGalaxyRibbonAndJoinPrompt() {
        galaxyRibbonAndJoinPromptHidden = false
    }

    // ---- events on the map ----

    val eventLists = MutableStateFlow<Map<String, List<EventResponse>>>(emptyMap())
    val eventItems = mutableStateListOf<EventItemResponse>()

    /** The lists changed in place: the events shown follow the map's day's list. */
    fun onEventListsChanged() {
        val all = eventLists.value[selectedMapDate.toString()].orEmpty().distinctBy(::eventKey)
        events.clear()
        events.addAll(all)
    }

    /** Asks for the upcoming events (the live event's entry and map hang on them); see PlanetViewModelCallback2 kind 1. */
    fun requestUpcomingEvents() {
        PlanetViewModelCallback2(this, 1).invoke()
    }

    /** Before the upcoming events are asked for again, those whose participation has ended are let go. */
    fun prepareUpcomingEventRequest() {
        upcomingEvents.removeAll { it.participationEndTime()?.let { end -> end <= Instant.now() } == true }
    }

    fun markEventEnded(eventCode: String) {
        upcomingEvents.removeAll { it.eventCode == eventCode }
        if (openedLiveEventCode == eventCode) openedLiveEventCode = null
    }

    // ---- the planet's lists: own and friends' posts and drafts, by date ----

    val contentService: UnifiedContentService get() = unifiedContentService
    /** The series a post on the map belongs to, as the content store holds it (a resolved item drops itself from its own series). */
    fun mapSeriesForContent(contentCode: String): ContentSeries? =
        unifiedContentService.store.getRelatedContent(contentCode).firstOrNull()?.series
    var isPlanetActive by mutableStateOf(false)
    var planetDisplayMode by mutableStateOf(PlanetDisplayMode.REGULAR)
    var contentFilter by mutableStateOf(PlanetContentFilter.USER_POSTS)
    var selectedMapDate by mutableStateOf(LocalDate.now(ContentTime.BUSINESS_ZONE))
    var checkinFilterKeys: Set<String> = emptySet()

    /** What the planet shows of one's own posts: the map, the drafts or the scheduled ones. */
    enum class PlanetDisplayMode {
        REGULAR, OWN_DRAFTS, OWN_SCHEDULED;

        /** Only the regular map reports which posts were seen in its spotlight. */
        val reportsSpotlightViews: Boolean get() = this == REGULAR
    }

    /** The planet shows one's scheduled posts, or else one's drafts. */
    fun showOwnUnpublishedContent(scheduled: Boolean) {
        planetDisplayMode = if (scheduled) PlanetDisplayMode.OWN_SCHEDULED else PlanetDisplayMode.OWN_DRAFTS
    }

    val ownPlanetPosts = MutableStateFlow<List<CheckinDetail>>(emptyList())
    val ownPlanetDrafts = MutableStateFlow<List<CheckinDetail>>(emptyList())
    val friendPosts = MutableStateFlow<List<CheckinDetail>>(emptyList())
    val friendDrafts = MutableStateFlow<List<CheckinDetail>>(emptyList())
    val _checkinListCache = MutableStateFlow<Map<String, List<CheckinDetail>>>(emptyMap())
    val _currentDateCheckins = MutableStateFlow<List<CheckinDetail>>(emptyList())
    val _squareListCache = MutableStateFlow<Map<String, List<Square>>>(emptyMap())
    val _currentDateSquares = MutableStateFlow<List<Square>>(emptyList())
    val currentDateSquares = _currentDateSquares.asStateFlow()
    val displayedCheckins = _currentDateCheckins.asStateFlow()

    /** Counts changes of one's own lists; the map redraws them when it moves. */
    var ownPlanetRevision by mutableStateOf(0L)

    fun notifyOwnPlanetChanged() {
        ownPlanetRevision += 1
        businessDataCache.launchWrite(viewModelScope) { session ->
            cacheOwnPlanetPosts(session, ownPlanetPosts.value)
            cacheOwnPlanetDrafts(session, ownPlanetDrafts.value)
        }
    }

    /** The lists of the selected date follow the caches. */
    fun notifyCurrentDateChanged() {
        val key = selectedMapDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
        _currentDateCheckins.value = _checkinListCache.value[key].orEmpty()
        _currentDateSquares.value = _squareListCache.value[key].orEmpty()
    }

    /** A content list from the server: squares are filed under the dates they stand on. */
    fun applyContentListResponse(response: ContentListResponse) {
        // Square lists go into the store through the square's own collector (MainViewModel), in order
        // with the replies after them; applying one here again could put an older snapshot back.
        // A reply the store refuses as a list (its request overrun or dropped) is drawn all the same,
        // so its posts are stored: a drawn post's bubble finds its item.
        val store = unifiedContentService.store
        if (response.surface != "square" && unifiedContentService.applyContentList(response).result.name.startsWith("REJECTED")) {
            (response.contentList + response.squareContent).forEach(store::upsertItem)
        }
        val checkins = ArrayList(response.contentList.map { it.toCheckinProjection() })
        _checkinListCache.value = mergeCheckinsByDate(_checkinListCache.value, checkins, selectedMapDate)
        val squares = ArrayList(response.squareContent.map { it.toSquareProjection(store::getOrAssignId) })
        if (squares.isEmpty()) return notifyCurrentDateChanged()
        _squareListCache.value = mergeSquaresByDate(_squareListCache.value, squares, selectedMapDate)
        notifyCurrentDateChanged()
    }

    fun handleContentList(response: ContentListResponse) = applyContentListResponse(response)

    fun resetMapState() {
        planetDisplayMode = PlanetDisplayMode.REGULAR
        pendingPlanetMapResyncSeq = null
        lastPlanetMapSeq = null
        lastPlanetMapFrameSummary = null
        planetAreaFrame = null
        activeSpotlightCode = null
        pendingSpotlightCode = null
        lastVoicePick = null
    }

    // ---- the spotlight (the post the map features) ----

    var activeSpotlightCode by mutableStateOf<String?>(null)
    var pendingSpotlightCode: String? = null
    val dismissedSpotlightCodes = mutableStateListOf<String>()

    /** The voice picked for a spotlight holder: (holder code, voice url). */
    var lastVoicePick: Pair<String, String>? = null
    var spotlightRevision by mutableStateOf(0L)

    fun refreshSpotlight() {
        spotlightRevision += 1
    }

    // ---- events ----

    var eventUserStats by mutableStateOf(FcEventUserStats())

    fun updateEventUserStats(stats: FcEventUserStats) {
        eventUserStats = stats
    }

    var eventViewRevision by mutableStateOf(0L)

    fun refreshEventViews() {
        eventViewRevision += 1
    }

    fun clearEventCaches() {
        eventLists.value = emptyMap()
        pendingEventDetailRequests.clear()
    }

    fun resetEventState() {
        events.clear()
        upcomingEvents.clear()
        eventItems.clear()
        openedLiveEventCode = null
        closedActivityPages.clear()
        clearEventCaches()
        updateEventUserStats(FcEventUserStats())
    }

    /** Signs out: what the planet holds of the user goes. */
    fun resetPlanetState() {
        resetEventState()
        resetMapState()
        resetPlanetGame()
        planetLocation.reset()
        routePlayback.reset()
        chapterActivities.displayedEventCode = null
        checkinFilterKeys = emptySet()
        ownPlanetPosts.value = emptyList()
        ownPlanetDrafts.value = emptyList()
        friendPosts.value = emptyList()
        friendDrafts.value = emptyList()
        _checkinListCache.value = emptyMap()
        _currentDateCheckins.value = emptyList()
        _squareListCache.value = emptyMap()
        _currentDateSquares.value = emptyList()
        experienceShopGames.clear()
        experiencePurchasedGames.clear()
        experienceActivities.clear()
        experienceSession = null
        experienceSessionDetail = null
        experienceMode = false
    }

    // ---- what the planet page shows ----

    /** The user whose planet is shown; blank for the general feed. */
    var shownUserCode by mutableStateOf("")
    var showsOwnContent by mutableStateOf(false)

    fun isShowingOwnContent(): Boolean = showsOwnContent

    fun isShowingUserContent(): Boolean = shownUserCode.isNotBlank()

    /** The filter button flips between users' posts and events. */
    fun onContentFilterClick(context: Context) {
        contentFilter = if (contentFilter == PlanetContentFilter.USER_POSTS) PlanetContentFilter.EVENTS
        else PlanetContentFilter.USER_POSTS
    }

    var planetSearch by mutableStateOf("")
    var planetFilter by mutableStateOf("")

    fun updatePlanetSearch(search: String) {
        planetSearch = search
    }

    fun updatePlanetFilter(filter: String) {
        planetFilter = filter
    }

    /** Asks the server which post to feature for the area [bounds] (the map's corners). */
    fun fetchPlanetSpotlight(type: String, bounds: List<Double>) {
        EltaTecApplication.webSocketClient.sendEvent(mapOf("bounds" to bounds), type, false)
    }

    /** A layout the planet's bottom panel shows. */
    var planetLayout by mutableStateOf<DynamicLayout?>(null)

    fun commitLayout(layout: DynamicLayout) {
        planetLayout = layout
    }

    /** A panel (an event, a game) is open over the planet. */
    fun hasOpenPlanetPanel(): Boolean = planetLayout != null || pendingPlanetBottomDetail != null

    var planetPanelCollapsed by mutableStateOf(true)

    fun isPlanetPanelCollapsed(): Boolean = planetPanelCollapsed

    /** The event [eventCode] is opened on the planet. */
    fun openEvent(eventCode: String) {
        openedLiveEventCode = eventCode
        planetPanelCollapsed = false
    }

    /** The server answered event_seen_add; [response] is null when it failed. */
    fun onEventSeenAdd(requestId: String?, response: EventSeenAddResponse?, errorType: String?) {
        val eventCode = requestId?.let(pendingEventSeenRequests::remove) ?: return
        if (response?.success == true) seenEventCodes += eventCode
    }

    val pendingEventSeenRequests = mutableMapOf<String, String>()
    val seenEventCodes = mutableStateListOf<String>()

    /** A post or an event ("event:<code>") the spotlight featured is reported seen. */
    fun reportSeen(id: String) {
        val eventCode = id.removePrefix("event:").takeIf { it != id }
        if (eventCode == null) {
            // A post goes out as content_seen_add with the spotlight as its source.
            SerializationMapper(12)(listOf(id))
            return
        }
        if (eventCode in seenEventCodes || eventCode in pendingEventSeenRequests.values) return
        val requestId = UUID.randomUUID().toString()
        if (EltaTecApplication.webSocketClient.send("event_seen_add", false, requestId, EventSeenAddRequest(listOf(eventCode)))) {
            pendingEventSeenRequests[requestId] = eventCode
        }
    }

    /** A page of the day's events arrived: the map shows every page of its day so far. */
    fun onEventPage(requestId: String?, page: List<EventResponse>) {
        if (!eventPaging.onPageReceived(requestId, page.map { it.convertToWgs84() })) return
        val day = eventPaging.queryDay?.toString() ?: return
        eventLists.value = eventLists.value + (day to eventPaging.items.toList())
        onEventListsChanged()
    }

    // ---- experience sessions and the city explorer ----

    /** A session control request (start, pause, resume, finish) was refused. */
    fun failExperienceSession(sessionId: String, errorType: String) {
        if (experienceControlTarget?.first == sessionId) {
            experienceControlTarget = null
            experienceControlLoading = false
        }
        experienceErrorMessage = errorType.ifBlank { "request_failed" }
    }

    /** A started session is followed on the planet. */
    fun handleExperienceSessionStarted(sessionId: String) = focusExperienceSession(sessionId)

    /** Details of games other than [gameId] are let go when their page closes. */
    fun releaseExperienceDetails(gameId: String) {
        if (experienceMapDetail.gameId != null && experienceMapDetail.gameId != gameId) experienceMapDetail.reset()
    }

    /** The city explorer banner shows while the planet carries a game hint. */
    val shouldShowCityExplorerBanner: Boolean
        get() = planetGameHintTitle != null || planetGameHintSubTitle != null

    val experienceMapAccessGranted = MutableStateFlow(false)

    /** A newly opened game detail starts without the previous one's shop error. */
    fun resetExperience() {
        experienceShopError = null
    }

    /** The banner's tap and the shop button open the experience shop in the activity panel. */
    fun onCityExplorerBannerClick(main: MainViewModel) = main.showActivityPanelPage(ActivityPanelPage.ExperienceShop)

    /** The banner's Close closes it, as a hint with `closed` does. */
    fun onCityExplorerBannerClose() = applyPlanetGameHint(PlanetGameHint(closed = true))


    // ---- the map: what is selected, expanded or collapsing ----

    var selectedCheckin by mutableStateOf<CheckinDetail?>(null)
    var selectedSquarePostId by mutableStateOf<Int?>(null)
    /** A marker whose post closes: it shrinks back, then [finishCollapse] lets it go. */
    var collapsingCheckinCode by mutableStateOf<String?>(null)
    var collapsingSquarePostId by mutableStateOf<Int?>(null)
    var expandedMapMarkerId by mutableStateOf<String?>(null)
    var lastMapAnnotationTapElapsed = 0L
    var checkinCameraFocus by mutableStateOf<CheckinCameraFocus?>(null)
    var isComposePointEnabled by mutableStateOf(true)
    var isEngageEnabled by mutableStateOf(false)
    var pendingCheckinDetailToOpen by mutableStateOf<CheckinDetail?>(null)
    var pendingCheckinDetailToFocus by mutableStateOf<CheckinDetail?>(null)
    var mapCameraOptionsReset by mutableStateOf(false)
    var requestOpenComposer by mutableStateOf(false)
    var planetActionMessage by mutableStateOf<String?>(null)
    var currentRotate by mutableStateOf(0.0)
    var summaryMapCamera: CameraOptions? = null
    /** The post or event the map features; a reportable holder is reported seen. */
    val spotlight = PlanetSpotlightController().apply {
        onHolderChange = { previous, current, pinned ->
            PlanetSpotlightChangeHandler(this@PlanetViewModel)(previous, current, pinned)
            current?.let(::findCandidate)?.takeIf { it.reportable }?.let { reportSeen(it.id) }
        }
    }
    @set:JvmName("assignSpotlightMapInSight")
    var spotlightMapInSight by mutableStateOf(false)
    val playedVoiceCodes = mutableSetOf<String>()
    var voiceAutoplay by mutableStateOf(true)
    val autoplayTargetCode: String? get() = activeSpotlightCode

    fun setSpotlightMapInSight(inSight: Boolean) {
        spotlightMapInSight = inSight
    }

    fun collapseExpandedMapMarker() {
        expandedMapMarkerId = null
    }

    /** The first tap on a label expands it (true); a tap on the expanded one collapses it (false). */
    fun toggleExpandedMapMarker(markerKey: String): Boolean {
        if (expandedMapMarkerId == markerKey) {
            expandedMapMarkerId = null
            return false
        }
        expandedMapMarkerId = markerKey
        return true
    }

    fun dismissTransientUi() = collapseExpandedMapMarker()

    fun expandMapMarker(markerKey: String) {
        expandedMapMarkerId = markerKey
    }

    fun selectEvent(eventCode: String) = openEvent(eventCode)

    fun clearMapSelection() {
        selectedCheckin = null
        selectedSquarePostId = null
        collapsingCheckinCode = null
        collapsingSquarePostId = null
        collapseExpandedMapMarker()
    }

    fun selectSquare(squareId: Int) {
        selectedCheckin = null
        collapsingSquarePostId = null
        selectedSquarePostId = squareId
    }

    fun setSquareSelected(square: Square) = selectSquare(square.id)

    /** The camera flies to the middle of a post's extent ([Square.geoJson]); an empty one leaves it. */
    fun flyToSquare(geoJson: String) {
        if (geoJson.isBlank()) return
        val ring = Polygon.fromJson(geoJson).coordinates().firstOrNull()?.dropLast(1).orEmpty()
        if (ring.isEmpty()) return
        checkinCameraFocus =
            CheckinCameraFocus(ring.map { it.latitude() }.average(), ring.map { it.longitude() }.average(), null, false)
    }

    fun closeSquarePost() {
        collapsingSquarePostId = selectedSquarePostId
    }

    fun completeSquarePostCollapse(squareId: Int) {
        if (collapsingSquarePostId != squareId) return
        collapsingSquarePostId = null
        if (selectedSquarePostId == squareId) selectedSquarePostId = null
    }

    fun clearSelectedSquarePost() {
        selectedSquarePostId = null
        collapsingSquarePostId = null
    }

    fun closeCheckin() {
        collapsingCheckinCode = selectedCheckin?.checkinCode
    }

    fun finishCollapse(checkinCode: String) {
        if (collapsingCheckinCode != checkinCode) return
        collapsingCheckinCode = null
        if (selectedCheckin?.checkinCode == checkinCode) selectedCheckin = null
    }

    fun onCheckinMarkerClick(detail: CheckinDetail, state: PlanetPostMarkerState, main: MainViewModel, context: Context) {
        if (state.isSelected) {
            closeCheckin()
            return
        }
        selectedSquarePostId = null
        collapsingCheckinCode = null
        selectedCheckin = detail
    }

    fun onSquareMarkerClick(
        square: Square,
        state: PlanetPostMarkerState,
        item: MapTransitionItem<Square>,
        context: Context,
        main: MainViewModel,
    ) {
        if (item.isRemoving) return
        if (state.isSelected) closeSquarePost() else selectSquare(square.id)
    }

    internal fun openSquarePostFromBubble(square: Square, main: MainViewModel, bubble: PlanetBubblePresentation) {
        bubble.updateOpen(false, false)
        main.openContent(square.contentCode)
    }

    /** The bubble is closed by its own close button, unless it opened again since [revision]. */
    internal fun dismissSquarePostBubble(square: Square, bubble: PlanetBubblePresentation, revision: Long) {
        if (bubble.revision != revision) return
        if (selectedSquarePostId == square.id) closeSquarePost()
    }

    fun openSeriesPack(
        square: Square,
        pack: PlanetPostLayout.Pack,
        item: MapTransitionItem<Square>,
        context: Context,
        onOpen: (PlanetPostLayout.Opening) -> Unit,
    ) {
        if (item.isRemoving) return
        pack.opening?.let(onOpen)
    }

    fun onSelectedMarkerChanged(markerCode: String?) = spotlight.setSelectedCode(markerCode)

    /** The camera flies to the post's cell; the post is selected. */
    fun focusCheckin(detail: CheckinDetail, zoom: Double?, fromContentList: Boolean) {
        val point = H3Location.toGeoPoint(detail.h3DisplayCell.ifBlank { detail.h3Cell }) ?: return
        selectedSquarePostId = null
        collapsingCheckinCode = null
        selectedCheckin = detail
        checkinCameraFocus = CheckinCameraFocus(point.latitude, point.longitude, zoom, fromContentList)
    }

    fun consumeCheckinCameraFocus() {
        checkinCameraFocus = null
    }

    fun clearPendingCheckinDetailToOpen() {
        pendingCheckinDetailToOpen = null
    }

    fun clearPendingCheckinDetailToFocus() {
        pendingCheckinDetailToFocus = null
    }

    // ---- the map's date and time ----

    /** The business date the dial was sampled on; the dial moves by a day offset from it. */
    var sampledBusinessDate: LocalDate by mutableStateOf(LocalDate.now(ContentTime.BUSINESS_ZONE))
    var mapDialDayOffset by mutableStateOf(0L)
    internal var timeWindow by mutableStateOf(PlanetTimeWindow(Instant.now()))

    fun shiftBusinessDate(days: Long) {
        mapDialDayOffset = days
        loadCheckinsForDate(sampledBusinessDate.plusDays(days))
    }

    fun selectTimelineSecond(second: Long) {
        timeWindow = PlanetTimeWindow(Instant.ofEpochSecond(second))
    }

    fun updatePlanetTimeSec(second: Long) = selectTimelineSecond(second)

    fun selectMapDialDate(date: LocalDate) = shiftBusinessDate(ChronoUnit.DAYS.between(sampledBusinessDate, date))

    // ---- what the map loads ----

    var mapRequestDispatchEnabled by mutableStateOf(false)
    var mapActive by mutableStateOf(false)
    var contentViewport: ContentViewport? = null
    var contentViewportPoints: ContentViewportPoints? = null
    var viewportLocked by mutableStateOf(false)

    fun isViewportLocked(): Boolean = viewportLocked || isExperienceActive()

    fun onMapActiveChanged(active: Boolean) {
        mapActive = active
    }

    /** The map settled on [viewport]: the planet's posts and games of that area are asked for. */
    fun updateContentViewport(viewport: ContentViewport?, points: ContentViewportPoints?) {
        contentViewport = viewport
        contentViewportPoints = points
        planetGameDiscovery.updateViewport(viewport, null)
        if (mapRequestDispatchEnabled) requestMapContent(false)
    }

    private fun requestMapContent(forceRefresh: Boolean) {
        val viewport = contentViewport?.takeIf { it.isValid } ?: return
        unifiedContentService.requestContentList(
            surface = "planet",
            viewport = viewport,
            path = contentViewportPoints,
            forceRefresh = forceRefresh,
            userCode = borrowedView?.userCode,
        )
    }

    fun refreshMapContent() {
        if (mapRequestDispatchEnabled) requestMapContent(true)
        notifyCurrentDateChanged()
    }

    fun loadCheckinsForDate(date: LocalDate) {
        selectedMapDate = date
        notifyCurrentDateChanged()
        onEventListsChanged()
        if (eventPaging.queryDay != date) {
            eventPaging.queryDay = date
            eventPaging.loadFirstPage()
        }
    }

    fun loadSquaresForDate(date: LocalDate) = loadCheckinsForDate(date)

    fun loadOwnMapContent() {
        checkinService.getUserDraftCheckinList()
        if (mapRequestDispatchEnabled) requestMapContent(false)
    }

    fun pauseMapContent() {
        mapActive = false
        unifiedContentService.resetPendingRequest()
    }

    /** On leaving the map, a resync the server asked for is still run. */
    fun flushAllPendingSyncOnExit() = syncSquareReadPlanetContentFromRegionState()

    /** The map stops loading; with [syncTransformsToStorage] its camera centre is kept as the last location. */
    fun suspendMapLifecycle(syncTransformsToStorage: Boolean) {
        pauseMapContent()
        if (syncTransformsToStorage) mapCameraState?.center?.let {
            lastLatitude = it.latitude()
            lastLongitude = it.longitude()
            // The camera centre is no fix: until the map reports one again there is none to send.
            lastLocationTime = 0L
        }
    }

    fun onSquarePublished(squareId: Int) {
        selectSquare(squareId)
    }

    fun onUnifiedContentPublished(content: ContentItem) {
        unifiedContentService.store.upsertItem(content)
        ownPlanetRevision += 1
    }

    // ---- a planet borrowed for a destination (someone's map, a channel) ----

    var borrowedView by mutableStateOf<BorrowedPlanetView?>(null)

    fun isBorrowedView(): Boolean = borrowedView != null

    fun enterBorrowedPlanetMap(mode: PlanetMapMode, userCode: String) {
        borrowedView = BorrowedPlanetView(userCode = userCode, mode = mode)
        clearMapSelection()
    }

    fun enterBorrowedChannel(channel: com.dalbenex.eltatec.data.model.Channel) {
        borrowedView = BorrowedPlanetView(userCode = channel.userCode, channelCode = channel.channelCode)
        clearMapSelection()
    }

    fun leaveBorrowedView() {
        borrowedView = null
        clearMapSelection()
        mapCameraOptionsReset = true
    }

    // ---- experiences on the map ----

    fun isExperienceActive(): Boolean = experienceMode && experienceSession != null

    /** The camera follows the player while a session runs in the game perspective. */
    val shouldLockExperienceCamera: Boolean get() = isExperienceActive() && experienceGamePerspective != null
    val shouldTiltExperienceCamera: Boolean get() = isExperienceActive()
    /** The game is seen in its third-person ("3d") perspective; the camera, not the user, tilts then. */
    val isThirdPersonUnlocked: Boolean get() = experienceGamePerspective == "3d"
    val preciseGameTracking: State<Boolean> = derivedStateOf { isExperienceActive() }

    fun shouldHideGameMarkers(): Boolean = isExperienceActive() || isBorrowedView()

    fun shouldShowExperiences(): Boolean = !isBorrowedView()

    fun shouldShowPlanetBottom(): Boolean = !isExperienceActive() && !isBorrowedView()

    fun hidesSeriesConnectors(): Boolean = isExperienceActive()

    fun showsSeriesConnectors(): Boolean = isBorrowedView()

    fun applyModelFailure(modelUrl: String) = recordFailedModel(modelUrl)

    fun openPlanetMap(sessionId: String) {
        focusExperienceSession(sessionId)
        experienceOverviewRequest += 1
    }

    fun setExperienceSelectedGame(game: GameCatalogDetail?) {
        experienceSelectedGame = game
    }

    fun clearSelectedGame() = setExperienceSelectedGame(null)

    var selectedPlanetGameMarker by mutableStateOf<PlanetGameMarker?>(null)

    fun selectPlanetGameMarker(game: PlanetGameMarker) {
        selectedPlanetGameMarker = game
    }

    fun retryExperienceAfterDetailFailure(gameId: String) = openPlanetGameDetail(gameId)

    /** The session the experience pages act on. */
    val gameSession = GameSessionSelection()

    var experiencePurchasedPage by mutableStateOf(0)

    // Purchases wait for the experience login or the payment app, then go on where they stopped.
    var experienceLoginContinuationPending = false
    var experiencePaymentContinuationPending = false

    val experiencePaymentStep = snapshotFlow {
        when (experiencePurchasePhase) {
            ExperiencePurchasePhase.ORDERING -> ExperiencePaymentStep.Ordering
            ExperiencePurchasePhase.PAYING -> ExperiencePaymentStep.Paying
            else -> ExperiencePaymentStep.Idle
        }
    }

    /** The ribbon's Start: the game of the page shown starts. */
    fun requireExperienceLoginContinuation(gameId: String) = startExperience(gameId)

    /** The ribbon's Continue: the recoverable session of the game of the page shown resumes. */
    fun requireExperiencePaymentContinuation(sessionId: String) = resumeSession(sessionId)

    /** After login, a failed purchase of [itemId] is let go so it can be bought again. */
    fun consumeFinalizePurchaseError(itemId: String) {
        if (experiencePurchasingGameId == itemId && experiencePurchasePhase == ExperiencePurchasePhase.FAILED) {
            resetExperiencePurchase()
        }
    }

    fun openPendingExperiencePayment() {
        experienceLoginContinuationPending = false
        if (!experiencePaymentContinuationPending) return
        experiencePaymentContinuationPending = false
        val game = experienceSelectedGame ?: experienceShopGames.firstOrNull { it.gameId == experiencePendingGameId } ?: return
        startExperiencePurchase(game, experiencePendingStoreProvider.ifBlank { "wechat" }, false)
    }

    // ---- the experience shop pages ----

    fun loadExperienceShopGames() = requestShopList()

    fun loadExperiencePurchases() = requestPurchaseList()

    fun clearPurchaseState() = resetExperiencePurchase()

    /** Buys [game] for oneself ("self") or to share ("share"); nothing while the button is off. */
    fun purchaseExperience(game: GameCatalogDetail, mode: String, enabled: Boolean, subject: String) {
        if (!enabled) return
        startExperiencePurchase(game, experiencePendingStoreProvider.ifBlank { "wechat" }, false)
    }

    /** The payment app took the order: the order is polled until the server settles it. */
    fun confirmPaymentLaunched(commandId: Long) {
        if (commandId != experiencePurchaseGeneration) return
        confirmExperiencePayment()
    }

    fun failPurchase(commandId: Long, reason: ExperiencePurchaseFailReason, message: String?) {
        if (commandId != experiencePurchaseGeneration) return
        failExperiencePurchase(reason, message)
    }

    fun reportExperienceLaunchFailure(message: String, isError: Boolean) {
        experienceErrorMessage = message.takeIf { isError }
    }

    // ---- live events on the map ----

    val liveEventService = LiveEventWatcher(eventService, this)
    var eventStatusBar by mutableStateOf(EventStatusBarResponse())
    val mapCircles = mutableStateListOf<MapCircle>()
    val userLocations = mutableStateMapOf<String, UserOnMapItem>()
    val peerLocations = mutableStateMapOf<String, UserOnMapItem>()
    var userLocationShareOpen by mutableStateOf(false)
    /** The activity observes it and starts or stops the location sharing service. */
    val locationSharing = MutableLiveData(false)
    val userLocationShareState: MutableLiveData<Boolean> get() = locationSharing
    val locationSharingEnabled: MutableLiveData<Boolean> get() = locationSharing
    val locationSharingActive: MutableLiveData<Boolean> get() = locationSharing
    val repository: LiveEventWatcher get() = liveEventService

    /** The events of the map's day, page by page. */
    val eventPaging = EventPaging(WebSocketRequester(2))

    /** Details of opened events; an evicted one is asked for again when it opens. */
    val activityCache = ActivityDetailCache(pendingEventDetailRequests)

    /** After a reconnect the map's sequence starts over and its content is loaded again. */
    fun syncPlanetMap() {
        lastPlanetMapSeq = null
        refreshMapContent()
    }

    /** The server asked for a resync: the map's content is loaded again. */
    fun syncSquareReadPlanetContentFromRegionState() {
        val seq = pendingPlanetMapResyncSeq ?: return
        pendingPlanetMapResyncSeq = null
        lastPlanetMapSeq = seq
        refreshMapContent()
    }

    var mapCameraState: CameraState? = null

    fun onMapCameraChanged(
        context: Context,
        cameraState: CameraState,
        queueStateBeforeReady: Boolean,
        isOpenEventMap: Boolean,
        visibleTopInsetPx: Double,
        visibleBottomInsetPx: Double,
    ) {
        mapCameraState = cameraState
    }

    /**
     * A member of the event's group shared where they are: the message text is "latitude,longitude",
     * and an empty text ends the sharing.
     */
    fun onConversationPresenceChanged(user: User, latLon: String) {
        val coordinates = latLon.split(',').mapNotNull { it.trim().toDoubleOrNull() }
        if (coordinates.size != 2) {
            userLocations.remove(user.userCode)
            return
        }
        userLocations[user.userCode] = UserOnMapItem(coordinates[0], coordinates[1], user)
    }

    fun refreshOpenedEvent() {
        openedLiveEventCode?.let(liveEventService::watchLiveEvent)
    }

    fun leaveEvent(eventCode: String, userCode: String) {
        if (openedLiveEventCode == eventCode) {
            openedLiveEventCode = null
            userLocations.remove(userCode)
            locationSharing.value = false
        }
        markEventEnded(eventCode)
    }

    /** The event map's place button: while the location is shared, the event's item is placed where the user stands. */
    fun openEventSetItem(context: Context, event: EventResponse) {
        if (EltaTecApplication.locationSharingToCode != "") repository.sendEventLocation(event.setItem, lastLatitude.toString(), lastLongitude.toString(), event.eventCode)
    }

    /** A tap on an event marker opens it, unless the marker is expanded for another tap. */
    fun onMapMarkerClicked(markerId: String, open: () -> Unit) {
        if (expandedMapMarkerId == markerId) collapseExpandedMapMarker() else open()
    }

    // ---- location tracking ----

    fun setLocationUpdatesEnabled(locationManager: AppLocationManager, enabled: Boolean, started: Boolean) {
        gameLocationDemand.value = gameLocationDemand.value.copy(foreground = started)
        if (enabled && started) {
            locationManager.acquire(LocationConsumer.PlanetMap, if (isExperienceActive()) LocationTrackingMode.PreciseGame else LocationTrackingMode.Continuous)
        } else {
            locationManager.release(LocationConsumer.PlanetMap)
        }
    }

    fun updateLocationTracking(locationManager: AppLocationManager, enabled: Boolean, started: Boolean) =
        setLocationUpdatesEnabled(locationManager, enabled, started)

    /** The activity's lifecycle: tracking runs while the activity is started. */
    fun updateLocationTracking(locationManager: AppLocationManager, started: Boolean) =
        setLocationUpdatesEnabled(locationManager, true, started)

    fun attachLocationManager(locationManager: AppLocationManager, isInitiallyVisible: Boolean) {
        if (gameLocationTracking == null) {
            gameLocationTracking = GameLocationTracking(EltaTecApplication.context, locationManager, viewModelScope, gameLocationDemand)
        }
        updateLocationTracking(locationManager, isInitiallyVisible)
    }

    // ---- a quoted post shown on the planet ----

    var shownQuote by mutableStateOf<UnifiedContentQuote?>(null)

    fun showQuote(quote: UnifiedContentQuote) {
        shownQuote = quote
        // The map turns to the quote's day and flies to its cell.
        extractQuoteDate(quote)?.let(::selectMapDialDate)
        H3Location.toGeoPoint(quote.h3DisplayCell ?: quote.h3Cell)?.let {
            checkinCameraFocus = CheckinCameraFocus(it.latitude, it.longitude, null, false)
        }
        loadContent(quote.contentCode)
    }

    fun loadQuote(quote: UnifiedContentQuote) = showQuote(quote)

    fun removeExperienceActivity(sessionId: String) {
        experienceActivities.removeAll { it.sessionId == sessionId }
    }

    /** Where one's own post may be placed: the last fix the map reported. */
    val latestEditableLocation: LocationSnapshot?
        get() = latestLocation()?.let {
            LocationSnapshot(it.latitude, it.longitude, lastLocationAccuracy, it.time, LocationSnapshotSource.APP_CACHE, null)
        }

    /** A post can be placed in [cell] unless it already stands there. */
    fun canPostInCell(cell: String, contentCode: String): Boolean =
        unifiedContentService.store.getResolvedItem(contentCode)?.h3Cell != cell

    // ---- posts on the map ----

    /** What a post's action pill does; one runs at a time. */
    enum class PlanetActionType { JOIN, LEAVE, RESTORE, DELETE }

    var pendingPlanetAction by mutableStateOf<PlanetActionType?>(null)

    fun canShowMoreActions(checkin: CheckinDetail, currentUserCode: String): Boolean =
        pendingPlanetAction == null && (checkin.canDelete == 1 || checkin.isUserParticipant)

    /**
     * Joins or leaves a series post, takes a draft back into the composer, or deletes a post. Joining
     * and leaving wait for the server's answer (see [finishPlanetAction]).
     */
    fun performPlanetAction(type: PlanetActionType, contentCode: String) {
        if (pendingPlanetAction != null || contentCode.isBlank()) return
        val client = EltaTecApplication.webSocketClient
        val sent = when (type) {
            PlanetActionType.JOIN -> client.sendEvent(ContentCodeRequest(contentCode), "content_join", false)
            PlanetActionType.LEAVE -> client.sendEvent(ContentCodeRequest(contentCode), "content_leave", false)
            PlanetActionType.RESTORE -> client.sendEvent(ContentCodeRequest(contentCode), "get_content_edit", false)
            PlanetActionType.DELETE -> unifiedContentService.deleteContent(contentCode)
        }
        if (!sent) {
            planetActionMessage = EltaTecApplication.context.getString(R.string.network_error_retry)
            return
        }
        if (type == PlanetActionType.JOIN || type == PlanetActionType.LEAVE) pendingPlanetAction = type
        if (type == PlanetActionType.DELETE) clearMapSelection()
    }

    fun onPlanetAction(type: PlanetActionType, contentCode: String) = performPlanetAction(type, contentCode)

    /** The server answered content_join or content_leave. */
    fun finishPlanetAction(response: ContentMutationResponse<Any>) {
        pendingPlanetAction = null
        response.content?.let(unifiedContentService.store::upsertItem)
        if (!response.success) planetActionMessage = response.message.ifBlank { null }
            ?: EltaTecApplication.context.getString(R.string.network_error_retry)
    }

    fun deleteCheckin(checkin: CheckinDetail) = performPlanetAction(PlanetActionType.DELETE, checkin.checkinCode)

    fun exitCheckin(checkin: CheckinDetail) = performPlanetAction(PlanetActionType.LEAVE, checkin.checkinCode)

    fun requestShowInitialCheckinSelection() {
        pendingCheckinDetailToFocus = selectedCheckin ?: displayedCheckins.value.firstOrNull()
    }

    fun plusOneCheckin(context: Context, detail: CheckinDetail) {
        if (!unifiedContentService.addPlus(1, detail.checkinCode)) {
            planetActionMessage = context.getString(R.string.network_error_retry)
        }
    }

    fun loadContent(contentCode: String) {
        unifiedContentService.getContent(contentCode)
    }

    fun enterSquare(squareId: Int) = selectSquare(squareId)

    fun openContentOnPlanet(squareId: Int, contentCode: String) {
        loadContent(contentCode)
        selectSquare(squareId)
    }

    fun closeStoryIfAny() {
        if (selectedSquarePostId != null) closeSquarePost()
    }

    fun refreshEltaTecMarkers() = refreshSpotlight()

    /** The planet cell the user stands in (H3 resolution 4): where a post is sent to. */
    fun selectedPlanet(): String? = latestLocation()?.let { H3Location.toCellAddress(it.latitude, it.longitude, 4) }

    fun threadOrigin(): String = if (isBorrowedView()) "borrowed_planet" else "planet"


    // ---- the names the Java actions call ----

    fun selectCheckin(detail: CheckinDetail) {
        selectedSquarePostId = null
        collapsingCheckinCode = null
        selectedCheckin = detail
    }

    /** The post's detail is asked for, to show it opened. */
    fun openCheckin(checkinCode: String) = loadContent(checkinCode)

    /** The bubble of a post finished closing: the post is no longer selected. */
    fun dismissCheckinBubble(checkinCode: String) {
        if (selectedCheckin?.checkinCode == checkinCode) selectedCheckin = null
        if (collapsingCheckinCode == checkinCode) collapsingCheckinCode = null
    }

    fun dismissSquareBubble(squareId: Int) {
        if (selectedSquarePostId == squareId) selectedSquarePostId = null
        if (collapsingSquarePostId == squareId) collapsingSquarePostId = null
    }

    /** Samples today's business date; the date dial counts its days from it. */
    fun sampleBusinessDate(): LocalDate {
        sampledBusinessDate = LocalDate.now(ContentTime.BUSINESS_ZONE)
        return sampledBusinessDate
    }

    fun currentPlanetId(): String? = selectedPlanet()

    /** The panel over the planet (an event's layout, a game's detail) closes. */
    fun closePanel() {
        planetLayout = null
        pendingPlanetBottomDetail = null
        planetPanelCollapsed = true
    }

    /** What the map shows over itself (a selected post, an expanded label) closes. */
    fun closeOverlay() = clearMapSelection()


    fun clearSquareSelection() = clearSelectedSquarePost()

    fun closeSelectedCheckin() = closeCheckin()

    /** The post [contentCode] already stands in [cell]. */
    fun matchesCheckinCell(cell: String, contentCode: String): Boolean = !canPostInCell(cell, contentCode)

    fun isOverlayShown(): Boolean = selectedCheckin != null || selectedSquarePostId != null

    fun isDialogShown(): Boolean = planetLayout != null

    // Last in the class, so every state the handlers touch stands before the first message.
    init {
        viewModelScope.launch { planetService.observeMessages().collect(PlanetViewModelMessageCollector(pendingRefresh, this@PlanetViewModel)) }
        // A reset of the content store (after a delete) leaves the planet's lists stale: they are emptied.
        viewModelScope.launch { unifiedContentService.store.invalidationRevision.collect(PlanetEmptyStateCollector(this@PlanetViewModel)) }
    }
}

internal fun eventKey(response: EventResponse): String {
    // Without an event code, position and time together form the key.
    return response.eventCode.ifBlank {
        "${response.latitude}|${response.longitude}|${response.eventTime}"
    }
}

internal fun flattenUnifiedPublication(root: ContentItem): ArrayList<ContentItem> {
    val items = ArrayList<ContentItem>()
    val seen = LinkedHashSet<String>()

    fun append(item: ContentItem) {
        // Skips blank codes. The seen set stops repeats and series cycles, so the first visit
        // wins. Output is depth-first: each item comes before its members, in sequence order.
        if (item.contentCode.isBlank() || !seen.add(item.contentCode)) return
        items.add(item)
        item.series?.members
            ?.sortedBy { it.sequence }
            ?.forEach { member -> append(member.content) }
    }

    append(root)
    return items
}

/**
 * Replaces squares in [existingByDate] by id with the [incoming] ones and files each
 * incoming square under every date of its time window.
 */
internal fun mergeSquaresByDate(
    existingByDate: Map<String, List<Square>>,
    incoming: ArrayList<Square>,
    fallbackDate: LocalDate,
): Map<String, List<Square>> {
    if (incoming.isEmpty()) return existingByDate
    val incomingIds = incoming.map { it.id }.toSet()
    // Removing incoming ids from every date first means a square whose window changed is no longer
    // listed under its old dates. Dates left without squares stay as keys with empty lists.
    val merged = existingByDate
        .mapValues { (_, squares) -> squares.filterNot { it.id in incomingIds } }
        .toMutableMap()
    incoming
        .flatMap { square ->
            val time = square.displayTime ?: square.createTime
            val date = ContentBusinessTime.parseDate(time) ?: fallbackDate
            val contentTime = square.contentTime
            // A square with its own content time is anchored at the fallback date
            val dates = contentTime.toDates(if (square.contentTime != null) fallbackDate else date)
            dates.map { it to square }
        }
        .groupBy({ it.first }, { it.second })
        .forEach { (date, squares) ->
            val key = date.format(DateTimeFormatter.ISO_LOCAL_DATE)
            val byId = linkedMapOf<Int, Square>()
            merged[key].orEmpty().forEach { byId[it.id] = it }
            // A later square with the same id replaces an earlier one but keeps its position.
            squares.forEach { byId[it.id] = it }
            merged[key] = byId.values.toList()
        }
    return merged
}

/** Where the map flies to show a post; [fromContentList] when the post was picked in a list. */
data class CheckinCameraFocus(val latitude: Double, val longitude: Double, val zoom: Double?, val fromContentList: Boolean)

/** Someone's planet (or a channel's) shown in place of one's own. */
data class BorrowedPlanetView(val userCode: String, val mode: PlanetMapMode? = null, val channelCode: String? = null)

/** Where a purchase stands while the planet owns the payment. */
enum class ExperiencePaymentStep { Idle, Ordering, Paying }

/** A participant of a live event, where the map shows them. */
/** The game session the experience pages act on. */
class GameSessionSelection {
    var sessionId by mutableStateOf<String?>(null)
        private set

    fun select(sessionId: String) {
        this.sessionId = sessionId
    }
}

/** A live event the planet shows: its statistics and items, and sharing one's location to it. */
class LiveEventWatcher(private val eventService: EventService, private val planet: PlanetViewModel) {
    var watchedEventCode by mutableStateOf<String?>(null)
        private set

    fun watchLiveEvent(eventCode: String) {
        if (eventCode.isBlank()) return
        watchedEventCode = eventCode
        eventService.getUserEventStats(eventCode)
        eventService.getEventItemList(eventCode)
    }

    /** Places the event's item [itemId] where the user stands. */
    fun sendEventLocation(itemId: String, latitude: String, longitude: String, eventCode: String) =
        eventService.setEventItem(eventCode, latitude, longitude, itemId)

    fun startLocationSharing(eventCode: String) {
        watchLiveEvent(eventCode)
        planet.locationSharing.value = true
    }
}

/** The events of one day, asked for page by page; [cursor] is the next page, null after the last. */
class EventPaging(private val send: (Any?, Any?) -> Boolean) {
    var queryDay: LocalDate? = null
    val items = mutableStateListOf<EventResponse>()
    var cursor: Int? = null
    var reloadRequested = false
    /** The pages already answered, by page number. */
    val cache = mutableMapOf<Int, List<EventResponse>>()
    var requestId: String? = null
        private set
    var loading by mutableStateOf(false)
        private set

    fun loadFirstPage() {
        items.clear()
        cursor = 0
        loadNextPage()
    }

    fun loadNextPage() {
        val page = cursor ?: return
        val day = queryDay ?: return
        val id = UUID.randomUUID().toString()
        requestId = id
        loading = send(EventRequest(eventCode = "", startTime = day.toString(), count = PAGE_SIZE, page = page), id)
        if (!loading) requestId = null
    }

    fun onRequestFailed(requestId: String?) {
        if (requestId == null || requestId != this.requestId) return
        this.requestId = null
        loading = false
    }

    /** Files the answered page; false when [requestId] is not the page asked for. */
    fun onPageReceived(requestId: String?, page: List<EventResponse>): Boolean {
        val number = cursor
        if (requestId == null || requestId != this.requestId || number == null) return false
        this.requestId = null
        loading = false
        cache[number] = page
        items.addAll(page)
        reloadRequested = false
        cursor = if (page.size < PAGE_SIZE) null else number + 1
        return true
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}

/** Event details the planet asked for, so each is asked for once until evicted. */
class ActivityDetailCache(private val requested: MutableSet<String>) {
    fun evict(eventCode: String) {
        requested.remove(eventCode)
    }
}
