// Stand-in for the app's backend (not the product's server): the in-memory state it keeps and the
// JSON the app reads, built from that state. Field names follow the app's model classes.
package com.dalbenex.eltatec.stub.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.uber.h3core.H3Core
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

internal val gson = Gson()
private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal val zone: ZoneId = ZoneId.of("Asia/Shanghai")
internal val h3: H3Core by lazy { H3Core.newInstance() }

internal fun now(): String = LocalDateTime.now(zone).format(timeFormat)
internal fun isoNow(): String = Instant.now().toString()
internal fun newCode(): String = UUID.randomUUID().toString().replace("-", "")

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((k, v) in pairs) add(k, if (v is JsonElement) v else if (v == null) JsonNull.INSTANCE else gson.toJsonTree(v))
}
internal fun arr(items: Iterable<Any?>): JsonArray = JsonArray().apply {
    items.forEach { add(if (it is JsonElement) it else gson.toJsonTree(it)) }
}
/** A dynamic layout's text element, as the app parses it (`parseTextNode`), set between the post's side margins. */
internal fun textElement(text: String): JsonObject = obj("contentDescription" to "<layout> 2 blocks horizontal", "childElements" to
    arr(listOf(obj("contentDescription" to "<space>horizontal post margin"), obj("contentDescription" to "<text>$text"), obj("contentDescription" to "<space>horizontal post margin"))))
internal fun JsonObject?.str(key: String): String? = this?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject?.int(key: String): Int? = this?.get(key)?.takeIf { it.isJsonPrimitive }?.asNumber?.toInt()
internal fun JsonObject?.dbl(key: String): Double? = this?.get(key)?.takeIf { it.isJsonPrimitive }?.asDouble
internal fun JsonObject?.bool(key: String): Boolean? = this?.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean
internal fun JsonObject?.o(key: String): JsonObject? = this?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject?.el(key: String): JsonElement? = this?.get(key)?.takeIf { !it.isJsonNull }

/** Latitude and longitude of an H3 cell, or null for a blank or malformed one. */
internal fun cellLatLng(cell: String?): Pair<Double, Double>? =
    cell?.takeIf { it.isNotBlank() }?.let { runCatching { h3.cellToLatLng(it) }.getOrNull() }?.let { it.lat to it.lng }

class UserRec(val id: Int, val userCode: String, val phone: String) {
    var nickname = ""
    var avatarImageUrl = ""
    var selfIntro = ""
    var userTags: JsonArray = JsonArray()
    var isRobot = false
    val contacts = LinkedHashMap<String, ContactRec>()
    val wiki = mutableListOf<JsonObject>()
    var nextWikiId = 1
    var deletionTime = ""
    val hiddenCommands = mutableListOf<String>()
    var lastLatLng: Pair<Double, Double>? = null
    val channelInterest = HashMap<String, Double>()
    val notifications = LinkedHashMap<String, JsonObject>()
    var draft = JsonObject()
    val draftHistory = ArrayDeque<JsonObject>()
}

class ContactRec(val userCode: String, var category: String) {
    var incomingNotificationMode = 0
    var manualIntimacy = 0.0
    var treeSpecies: String? = null
    var treeLean: Double? = null
    var lastInteractTime: String? = null
    val createTime = now()
}

class GroupRec(val id: Int, val groupCode: String, val ownerUserCode: String, var groupName: String) {
    var groupImageUrl = ""
    var groupIntro = ""
    /** Member code to its switches and role. */
    val members = LinkedHashMap<String, JsonObject>()
}

class ChannelRec(val id: Int, val channelCode: String, val userCode: String, var channelName: String, var channelIntro: String?)

class ContentRec(val id: Long, val contentCode: String, val userCode: String) {
    var textContent = ""
    var bodyType = "text"
    var voice: JsonElement? = null
    var dynamicLayout: JsonElement? = null
    var h3Cell = ""
    var channelCode = ""
    var contentSubtype = 0
    var contentTime: JsonElement? = null
    var relationId: Long? = null
    var relationType: String? = null
    var relationState: String? = null
    var targetCode: String? = null
    var status = 0
    /** A scheduled post (3) is published (0) once its time has come. */
    val shownStatus get() = if (status == 3 && (publishTime ?: "") <= now()) 0 else status
    var visibilityType = 1
    var whoCanSee: String? = null
    var scheduledPublishTime: String? = null
    var seriesTargetCode: String? = null
    val createTime = now()
    var publishTime: String? = null
    var updateTime = createTime
    var deleted = false
    /** userCode to plus given, all time and in the current day window. */
    val lifetimePlus = HashMap<String, Int>()
    val windowPlus = HashMap<String, Int>()
    var windowDay = ""
    val seenBy = HashSet<String>()
    /** The sources its seen reports named (e.g. the planet's spotlight). */
    val seenFrom = HashSet<String>()
    /** A post in a channel belongs to the square; one with a location stands on the planet (a square post too). */
    val surfaces get() = listOfNotNull("square".takeIf { h3Cell.isBlank() || channelCode.isNotBlank() }, "planet".takeIf { h3Cell.isNotBlank() })
    val isComment get() = relationType == "reply" || relationType == "public_comment"
}

/** A game of the shop; the server's operators list them, the app reads them and orders tickets. */
class GameRec(val gameId: String, val name: String, val summary: String, val price: Double,
              /** Its objects on the planet map (GeoGameObject JSON: id, type, shape, assets, ...). */
              val objects: List<JsonObject> = emptyList())

class Order(val orderId: String, val outTradeNo: String, val userCode: String, val gameId: String, val amount: Int) {
    var status = "pending"
    /** The payment app the order is paid through: "wechat" or "alipay". */
    var storeProvider = "wechat"
}

/** An event on the planet; the server's operators make them, the app only lists and joins them. */
class EventRec(val eventCode: String, val organiser: String, val eventContent: String, val eventTime: String,
               val eventDuration: Int, val latitude: Double, val longitude: Double, val entryType: String) {
    /** The group whose members share their locations with each other while it runs ("" when none). */
    var groupCode = ""
    /** The item its participants place on the map ("" when none). */
    var setItem = ""
    /** The radii (metres) its operators set for the game: visibleRadius, itemVisibleRadius, itemUseRadius, killRadius. */
    val radii = LinkedHashMap<String, String>()
    val seenBy = HashSet<String>()
    val participants = LinkedHashSet<String>()
    val items = mutableListOf<JsonObject>()
    /** Chapter activities: members who left or finished, whether the organiser ended it, and its revision. */
    val memberStatus = HashMap<String, String>()
    var ended = false
    var revision = 1L
}

/** A game session of a paid game; [route] holds the player's sampled locations while it runs. */
class SessionRec(val sessionId: String, val gameId: String, val userCode: String, val purchaseId: String) {
    var status = "running"
    var teamVersion = 1L
    var currentChapterIndex = 0
    val startTime = now()
    var pauseTime = ""
    var endTime = ""
    var updateTime = startTime
    val route = mutableListOf<JsonObject>()
}

/** All state of the stand-in. Callers hold [lock] around every read and write. */
class State {
    val lock = Any()
    val users = LinkedHashMap<String, UserRec>()
    val phoneToUser = HashMap<String, String>()
    val smsChallenges = HashMap<String, String>()      // challenge -> phone
    val smsCodes = HashMap<String, Pair<String, Long>>() // phone -> code, issue millis
    val accessTokens = HashMap<String, String>()
    val refreshTokens = HashMap<String, String>()
    val groups = LinkedHashMap<String, GroupRec>()
    val channels = LinkedHashMap<String, ChannelRec>()
    val contents = LinkedHashMap<String, ContentRec>()
    val messages = HashMap<String, MutableList<JsonObject>>()
    val bindingRequests = LinkedHashMap<String, JsonObject>()
    val bindings = LinkedHashMap<String, Pair<String, String>>() // bindingId -> the two user codes
    val bindingTimes = HashMap<String, String>()
    val files = HashMap<String, Pair<String, ByteArray>>()    // name -> content type, bytes
    val games = LinkedHashMap<String, GameRec>()
    val orders = LinkedHashMap<String, Order>()
    val events = LinkedHashMap<String, EventRec>()
    val sessions = LinkedHashMap<String, SessionRec>()
    var nextId = 1
    var nextContentId = 1L

    fun newUser(phone: String): UserRec {
        val user = UserRec(nextId++, "U" + newCode().take(12), phone)
        users[user.userCode] = user
        phoneToUser[phone] = user.userCode
        return user
    }

    fun issueTokens(userCode: String): JsonObject {
        val access = "at-" + newCode()
        val refresh = "rt-" + newCode()
        accessTokens[access] = userCode
        refreshTokens[refresh] = userCode
        return obj("access_token" to access, "refresh_token" to refresh)
    }

    fun userByAuth(header: String?): UserRec? {
        val token = header?.trim()?.takeIf { it.startsWith("bearer ", ignoreCase = true) }?.substring(7)?.trim()
        return token?.let(accessTokens::get)?.let(users::get)
    }

    fun conversationKey(type: Int, a: String, b: String) = if (type == 1) "g:$b" else "p:" + listOf(a, b).sorted().joinToString(":")

    fun privateMessageCount(a: String, b: String) = messages[conversationKey(0, a, b)]?.size ?: 0

    // ---------------------------------------------------------------- JSON the app reads

    fun channelJson(c: ChannelRec, viewer: UserRec?): JsonObject {
        val items = contents.values.filter { !it.deleted && it.status == 0 && it.channelCode == c.channelCode }
        return obj(
            "id" to c.id, "userCode" to c.userCode, "channelCode" to c.channelCode, "channelName" to c.channelName,
            "channelIntro" to c.channelIntro, "score" to items.sumOf { it.lifetimePlus.values.sum() },
            "plus" to items.sumOf { it.lifetimePlus.values.sum() },
            "creationCount" to items.size,
            "squareCreationCount" to items.count { it.h3Cell.isBlank() },
            "planetCreationCount" to items.count { it.h3Cell.isNotBlank() },
            "ownerNickname" to users[c.userCode]?.nickname,
            "interestScore" to (viewer?.channelInterest?.get(c.channelCode) ?: 1.0)
        )
    }

    /** A user as [viewer] sees it: contact fields come from the viewer's contact record. */
    fun userJson(u: UserRec, viewer: UserRec?): JsonObject {
        val own = contents.values.filter { it.userCode == u.userCode && !it.deleted && !it.isComment }
        val contact = viewer?.contacts?.get(u.userCode)
        val back = u.contacts[viewer?.userCode]
        val auto = viewer?.let { privateMessageCount(it.userCode, u.userCode).toDouble() } ?: 0.0
        return obj(
            "id" to u.id, "userCode" to u.userCode, "username" to u.userCode, "nickname" to u.nickname,
            "avatarImageUrl" to u.avatarImageUrl, "selfIntro" to u.selfIntro,
            "phoneNumber" to if (viewer === u) u.phone else "",
            "publishedSquareCount" to own.count { it.status == 0 && it.h3Cell.isBlank() },
            "draftSquareCount" to own.count { it.status == 1 && it.h3Cell.isBlank() },
            "publishedPlanetCheckinCount" to own.count { it.status == 0 && it.h3Cell.isNotBlank() },
            "draftPlanetCheckinCount" to own.count { it.status == 1 && it.h3Cell.isNotBlank() },
            "channels" to arr(channels.values.filter { it.userCode == u.userCode }.map { channelJson(it, viewer) }),
            "incomingNotificationMode" to (contact?.incomingNotificationMode ?: 0),
            "outgoingNotificationMode" to (back?.incomingNotificationMode ?: 0),
            "blockedByContact" to (back?.category == "blocklist"),
            "isRobot" to u.isRobot, "robotAcceptsMessages" to false,
            "isRegistrationComplete" to if (u.nickname.isNotBlank()) 1 else 0,
            "userTags" to u.userTags,
            "autoIntimacy" to auto, "manualIntimacy" to (contact?.manualIntimacy ?: 0.0),
            "totalIntimacy" to auto * (contact?.manualIntimacy ?: 0.0),
            "lastInteractTime" to contact?.lastInteractTime, "contactCreateTime" to contact?.createTime,
            "treeSpecies" to contact?.treeSpecies, "treeLean" to contact?.treeLean,
            "personalEncyclopedia" to arr(u.wiki),
            "creationCount" to own.size
        )
    }

    fun groupJson(g: GroupRec, viewer: UserRec): JsonObject {
        val mine = g.members[viewer.userCode] ?: JsonObject()
        // The group's live event (one not ended nor over); the stand-in's events are all its operators', and it keeps no likes.
        val live = events.values.firstOrNull { it.groupCode == g.groupCode && !it.ended && now() < eventEnd(it) }
        return obj(
            "id" to g.id, "delFlag" to 0, "groupCode" to g.groupCode, "ownerUserCode" to g.ownerUserCode,
            "groupName" to g.groupName, "groupImageUrl" to g.groupImageUrl, "groupIntro" to g.groupIntro,
            "users" to arr(g.members.mapNotNull { (code, m) ->
                users[code]?.let { u -> userJson(u, viewer).also { j -> m.entrySet().forEach { j.add(it.key, it.value) } } }
            }),
            "roles" to arr(g.members.values.mapNotNull { it.str("groupRole") }.filter { it.isNotBlank() }.distinct()),
            "subgroups" to JsonArray(),
            "isDisableAudio" to (mine.int("isDisableAudio") ?: 0), "isDisableVideo" to (mine.int("isDisableVideo") ?: 0),
            "isDisableNotification" to (mine.int("isDisableNotification") ?: 0),
            "likeCount" to 0, "eventCode" to live?.eventCode.orEmpty(), "hmsTime" to live?.eventTime?.substring(11).orEmpty(),
            "eventPlatForm" to if (live != null) 1 else 0, "me" to if (live?.organiser == viewer.userCode) 1 else 0
        )
    }

    fun visibleGroups(u: UserRec) = groups.values.filter { u.userCode in it.members }

    fun children(c: ContentRec, viewer: UserRec?) = contents.values.filter {
        !it.deleted && it.status == 0 && it.targetCode == c.contentCode &&
            (it.relationState == "approved" || it.userCode == viewer?.userCode || c.userCode == viewer?.userCode)
    }

    fun contentJson(c: ContentRec, viewer: UserRec?, nested: Boolean = false): JsonObject {
        val author = users[c.userCode]
        val channel = channels.values.firstOrNull { it.channelCode == c.channelCode }
        val target = c.targetCode?.let(contents::get)?.takeIf { !it.deleted }
        val me = viewer?.userCode
        val self = c.windowPlus[me].takeIf { c.windowDay == today() } ?: 0
        val kids = if (nested) emptyList() else children(c, viewer)
        val plusSum = c.lifetimePlus.values.sum()
        val superPlus = c.lifetimePlus.values.count { it >= 4 }
        return obj(
            "contentCode" to c.contentCode, "userCode" to c.userCode, "nickname" to author?.nickname.orEmpty(),
            "avatarImageUrl" to author?.avatarImageUrl.orEmpty(), "channelCode" to c.channelCode,
            "channelName" to channel?.channelName.orEmpty(), "channelOwnerUserCode" to channel?.userCode.orEmpty(),
            "channelInterestScore" to (viewer?.channelInterest?.get(c.channelCode) ?: 1.0),
            "canDelete" to if (c.userCode == me) 1 else 0,
            "canPass" to if (c.relationState == "pending" && target?.userCode == me) 1 else 0,
            "relationId" to c.relationId, "relationType" to c.relationType, "relationState" to c.relationState,
            "bodyType" to c.bodyType, "textContent" to c.textContent, "dynamicLayout" to c.dynamicLayout,
            "voice" to c.voice, "h3Cell" to c.h3Cell, "h3DisplayCell" to c.h3Cell, "nativeSurfaces" to c.surfaces,
            "status" to c.shownStatus, "visibilityType" to c.visibilityType, "whoCanSee" to c.whoCanSee,
            "contentSubtype" to c.contentSubtype, "isSeen" to (me in c.seenBy),
            "selfWindowPlus" to self, "selfLifetimePlus" to (c.lifetimePlus[me] ?: 0), "plusRemaining" to 4 - self,
            "stats" to obj(
                "seenPersonTimes" to c.seenBy.size, "plus" to plusSum, "superPlus" to superPlus,
                "participantCount" to kids.map { it.userCode }.distinct().size,
                "commentPlus" to kids.sumOf { it.lifetimePlus.values.sum() },
                "commentSuperPlus" to kids.sumOf { k -> k.lifetimePlus.values.count { it >= 4 } }
            ),
            "squareCommentList" to arr(kids.map { contentJson(it, viewer, true) }),
            "quoteParentNodeList" to arr(listOfNotNull(target.takeIf { c.relationType == "quote" && !nested }?.let { contentJson(it, viewer, true) })),
            "squareParentNodeList" to arr(if (nested || !c.isComment) emptyList() else parents(c).map { contentJson(it, viewer, true) }),
            "publishTime" to c.publishTime, "scheduledPublishTime" to c.scheduledPublishTime,
            "displayTime" to (c.publishTime ?: c.createTime), "contentTime" to c.contentTime,
            "series" to if (nested) null else seriesJson(c, viewer),
            "createTime" to c.createTime, "updateTime" to c.updateTime
        )
    }

    /** The first post of the series [c] was published into (seriesTargetContentCode), or [c] itself. */
    private fun seriesRoot(c: ContentRec) = generateSequence(c) { it.seriesTargetCode?.let(contents::get) }.take(contents.size).last()

    /** The series [c] belongs to: its first post and every published post after it, in order; null when alone. */
    fun seriesJson(c: ContentRec, viewer: UserRec?): JsonObject? {
        val root = seriesRoot(c)
        val members = contents.values.filter { !it.deleted && it.status == 0 && seriesRoot(it) === root }.sortedBy { it.id }
        if (members.size < 2) return null
        return obj("seriesCode" to "S" + root.contentCode, "surfaces" to members.flatMap { it.surfaces }.distinct(),
            "members" to arr(members.mapIndexed { i, m -> obj("sequence" to i + 1, "content" to contentJson(m, viewer, true)) }))
    }

    /** Chain of the items [c] replies to, the nearest first. */
    fun parents(c: ContentRec): List<ContentRec> {
        val out = mutableListOf<ContentRec>()
        var cur = c
        while (true) {
            val t = cur.targetCode?.let(contents::get) ?: break
            if (t in out || t.deleted) break
            out += t
            cur = t
        }
        return out
    }

    fun relationJson(c: ContentRec, viewer: UserRec?) = obj(
        "relationId" to (c.relationId ?: 0L), "relationType" to c.relationType.orEmpty(),
        "relationState" to c.relationState.orEmpty(), "createTime" to c.createTime, "content" to contentJson(c, viewer, true)
    )

    fun timeline(u: UserRec): JsonArray {
        val items = mutableListOf<JsonObject>()
        contents.values.filter { it.userCode == u.userCode && !it.deleted && it.status == 0 }.forEach { c ->
            val kind = when {
                c.relationType == "public_comment" -> "square public comment"
                c.h3Cell.isNotBlank() && c.isComment -> "planet echo"
                c.h3Cell.isNotBlank() -> "planet post"
                else -> "square post"
            }
            items += obj("time" to (c.publishTime ?: c.createTime), "event" to c.textContent.take(80), "eventType" to kind,
                "object" to c.channelCode, "contentCode" to c.contentCode)
        }
        // One "private chat" entry per peer and day.
        messages.filterKeys { it.startsWith("p:") && u.userCode in it.split(":") }.forEach { (key, list) ->
            val peer = users[key.split(":").drop(1).first { it != u.userCode }] ?: return@forEach
            list.groupBy { it.str("sentTime").orEmpty().take(10) }.forEach { (_, day) ->
                items += obj("time" to day.last().str("sentTime"), "event" to peer.nickname, "eventType" to "private chat",
                    "object" to peer.userCode,
                    "interactionUser" to obj("userCode" to peer.userCode, "nickname" to peer.nickname, "avatarImageUrl" to peer.avatarImageUrl))
            }
        }
        // One "game play" entry per game session, naming the game; its playSessionId opens the session's route.
        sessions.values.filter { it.userCode == u.userCode }.forEach { s ->
            items += obj("time" to s.startTime, "event" to (games[s.gameId]?.name ?: s.gameId), "eventType" to "game play",
                "object" to s.gameId, "playSessionId" to s.sessionId)
        }
        return arr(items.sortedByDescending { it.str("time") })
    }

    /** Sum of plus received per day on the user's own items. */
    fun timelineScoreChanges(u: UserRec): JsonArray = arr(
        contents.values.filter { it.userCode == u.userCode && !it.deleted }
            .groupBy { (it.publishTime ?: it.createTime).take(10) }
            .map { (day, list) -> obj("date" to day, "score" to list.sumOf { it.lifetimePlus.values.sum() }.toDouble()) }
            .sortedBy { it.str("date") }
    )

    fun bindingState(u: UserRec, reason: String): JsonObject {
        val binding = bindings.entries.firstOrNull { u.userCode in it.value.toList() }
        val peer = binding?.value?.toList()?.first { it != u.userCode }?.let(users::get)
        val live = bindingRequests.values.filter { Instant.parse(it.str("expireTime")).isAfter(Instant.now()) }
        return obj(
            "bindingStatus" to if (binding != null) "bound" else "unbound",
            "binding" to binding?.let {
                obj("bindingId" to it.key, "peerUserCode" to peer?.userCode.orEmpty(), "peerNickname" to peer?.nickname.orEmpty(),
                    "peerAvatarImageUrl" to peer?.avatarImageUrl.orEmpty(), "bindTime" to bindingTimes[it.key].orEmpty())
            },
            "incomingRequests" to arr(live.filter { it.str("receiverUserCode") == u.userCode }.map { r ->
                val from = users[r.str("requesterUserCode")]
                obj("requestId" to r.str("requestId"), "requesterUserCode" to from?.userCode, "requesterNickname" to from?.nickname,
                    "requesterAvatarImageUrl" to from?.avatarImageUrl, "createTime" to r.str("createTime"), "expireTime" to r.str("expireTime"))
            }),
            "outgoingRequests" to arr(live.filter { it.str("requesterUserCode") == u.userCode }.map { r ->
                val to = users[r.str("receiverUserCode")]
                obj("requestId" to r.str("requestId"), "receiverUserCode" to to?.userCode, "receiverNickname" to to?.nickname,
                    "receiverAvatarImageUrl" to to?.avatarImageUrl, "createTime" to r.str("createTime"), "expireTime" to r.str("expireTime"))
            }),
            "changeReason" to reason, "updateTime" to isoNow()
        )
    }

    fun today(): String = now().take(10)

    fun eventJson(e: EventRec, viewer: UserRec) = obj(
        "entryType" to e.entryType, "eventCode" to e.eventCode, "eventContent" to e.eventContent, "eventTime" to e.eventTime,
        "eventDuration" to e.eventDuration, "userCode" to e.organiser, "latitude" to e.latitude.toString(),
        "longitude" to e.longitude.toString(), "groupCode" to e.groupCode, "setItem" to e.setItem, "coordSystem" to "WGS84", "canParticipate" to (!e.ended && now() < eventEnd(e)),
        "isSeen" to (viewer.userCode in e.seenBy), "eventDetail" to textElement(e.eventContent)
    )

    fun eventEnd(e: EventRec): String =
        LocalDateTime.parse(e.eventTime, timeFormat).plusMinutes(e.eventDuration.toLong()).format(timeFormat)

    fun memberStatus(e: EventRec, u: UserRec) =
        e.memberStatus[u.userCode] ?: if (u.userCode in e.participants) "participating" else "none"

    /** A chapter activity as [viewer] sees it: what the viewer may do depends on the role and the state. */
    fun activityJson(e: EventRec, viewer: UserRec): JsonObject {
        val member = memberStatus(e, viewer)
        val started = e.eventTime <= now()
        val running = started && !e.ended && now() < eventEnd(e)
        val owner = viewer.userCode == e.organiser
        return obj(
            "eventCode" to e.eventCode, "ownerUserCode" to e.organiser, "memberStatus" to member,
            "state" to when { e.ended -> "ended"; !started -> "waiting"; running -> "running"; else -> "expired" },
            "startTime" to e.eventTime, "plannedEndTime" to eventEnd(e), "serverTime" to now(),
            "startCountdownSeconds" to if (started) 0 else java.time.Duration.between(LocalDateTime.now(zone), LocalDateTime.parse(e.eventTime, timeFormat)).seconds,
            "canEnterChapters" to (running && member == "participating"), "canEnd" to (running && owner),
            "canLeave" to (running && member == "participating" && !owner), "canFinish" to (running && member == "participating"),
            "revision" to e.revision
        )
    }

    fun sessionJson(s: SessionRec) = obj(
        "sessionId" to s.sessionId, "gameId" to s.gameId, "userCode" to s.userCode, "purchaseId" to s.purchaseId,
        "teamVersion" to s.teamVersion, "status" to s.status, "currentChapterIndex" to s.currentChapterIndex,
        "startTime" to s.startTime, "pauseTime" to s.pauseTime, "endTime" to s.endTime, "updateTime" to s.updateTime
    )

    /** [g] as the shop shows it to [viewer]: bought when an order of it is paid. */
    fun gameJson(g: GameRec, viewer: UserRec): JsonObject {
        val bought = orders.values.any { it.userCode == viewer.userCode && it.gameId == g.gameId && it.status == "paid" }
        return obj("gameId" to g.gameId, "name" to g.name, "summary" to g.summary, "price" to g.price, "gameStatus" to "active",
            "platform" to "android", "storeProvider" to "wechat", "environment" to "production", "storeProductId" to g.gameId,
            "purchased" to bought, "purchaseStatus" to if (bought) "active" else "", "ticketOwnerUserCode" to if (bought) viewer.userCode else "")
    }

    /** The sessions [u] plays that are still open (running or paused). */
    fun membership(u: UserRec) = obj("sessions" to arr(sessions.values
        .filter { it.userCode == u.userCode && it.status in setOf("running", "paused") }.map(::sessionJson)))
}
