package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.data.model.websocket.GamePurchaseDetail
import com.dalbenex.eltatec.data.model.websocket.GameSession
import com.dalbenex.eltatec.data.model.websocket.GameSessionDetailResponse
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

    // ---- the running game sessions ----

    val experienceTeam = ExperienceTeamState()
    val experienceActivities = mutableStateListOf<RealtimeActivityItem>()
    var experienceSession by mutableStateOf<GameSession?>(null)
    var experienceSessionDetail by mutableStateOf<GameSessionDetailResponse?>(null)
    var experienceDetailTargetSessionId by mutableStateOf<String?>(null)
    var experienceControlTarget by mutableStateOf<Pair<String, SessionAction>?>(null)
    var experienceControlLoading by mutableStateOf(false)
    var experienceErrorMessage by mutableStateOf<String?>(null)
    var experiencePendingStartGameId: String? = null
    var experienceResumeAfterDetail: String? = null
    var experiencePauseRequested = false
    var pendingHomeSessionId: String? = null
    var experienceGeoResult by mutableStateOf<GeoGameResult?>(null)
    var experienceGamePerspective by mutableStateOf<String?>(null)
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
    var planetGameHintIcon by mutableStateOf<String?>(null)
    var planetGameHintBannerColor by mutableStateOf<String?>(null)

    // ---- events on the planet ----

    val events = mutableStateListOf<EventResponse>()
    val upcomingEvents = mutableStateListOf<EventResponse>()
    var openedLiveEventCode by mutableStateOf<String?>(null)
    val closedActivityPages = mutableStateListOf<String>()
    val pendingEventDetailRequests = mutableSetOf<String>()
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
