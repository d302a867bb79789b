// Stand-in for the app's backend: the WebSocket side. Envelope {type, payload, requestId} both ways;
// a reply has the request's type and requestId; what is not handled gets request_failed.
package com.dalbenex.eltatec.stub.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.util.Base64
import javax.imageio.ImageIO
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

internal class SocketHub(private val state: State, private val baseUrl: String) {
    private class Conn(val user: UserRec, val ws: WebSocket) {
        val streamId = newCode()
        var revision = 0L
        /** The seq of the last planet_map_state sent over this connection (the app counts the map's messages per connection). */
        var mapSeq = 0L
        /** The game hint went out over this connection (it goes out once a connection). */
        var hinted = false
    }

    private class Req(val conn: Conn, val type: String, val rid: String?, val payload: JsonElement?) {
        val user get() = conn.user
        val p: JsonObject get() = payload?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    }

    private class Upload(val sessionId: String, val owner: String, val files: List<JsonObject>, val uploadType: String?) {
        val batchId = newCode()
        val data = files.map { okio.Buffer() }
        val urls = arrayOfNulls<String>(files.size)
        var fileIndex = 0
        var chunkIndex = 0
        var chunkRequestId = ""
        var status = "uploading"
    }

    private class Failed(val errorType: String, message: String) : Exception(message)

    private val conns = HashMap<String, Conn>()
    private val uploads = HashMap<String, Upload>()
    private val lock = state.lock
    private val chunkSize = 256 * 1024

    /** The upgrade for GET /ws, or null when the bearer token is unknown (the server answers 401). */
    fun upgrade(request: RecordedRequest): MockResponse? {
        val user = synchronized(lock) { state.userByAuth(request.getHeader("Authorization")) } ?: return null
        // An account whose deletion has taken effect is refused for good.
        if (synchronized(lock) { user.deletionTime.isNotBlank() && user.deletionTime <= now() }) return MockResponse().setResponseCode(403)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var conn: Conn? = null
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                val c = Conn(user, webSocket)
                conn = c
                // One session per user: the earlier one is told it was replaced.
                conns.put(user.userCode, c)?.ws?.close(4009, "session replaced")
                Unit
            }
            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                val c = conn ?: return@synchronized
                if (conns[user.userCode] === c) handle(c, text)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                drop()
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()
            private fun drop() = synchronized(lock) { if (conns[user.userCode] === conn) conns.remove(user.userCode); Unit }
        })
    }

    /** A running session asks its player for the location every second (a demand on the map's state); a paused or finished one stops. */
    private fun demandLocation(s: SessionRec) = conns[s.userCode]?.let { c -> send(s.userCode, "planet_map_state", obj("seq" to ++c.mapSeq, "mode" to "demand",
        "locationDemand" to obj("active" to (s.status == "running"), "intervalMs" to 1000))) }

    private fun send(userCode: String, type: String, payload: Any?, rid: String? = null) {
        conns[userCode]?.ws?.send(obj("type" to type, "payload" to payload, "requestId" to rid).toString())
    }

    private fun Req.reply(payload: Any?) = send(user.userCode, type, payload, rid)

    private fun handle(conn: Conn, text: String) {
        if (text == "end") { // logout
            conns.remove(conn.user.userCode)
            conn.ws.close(1000, "end")
            return
        }
        val event = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val req = Req(conn, event.str("type") ?: return, event.str("requestId"), event.el("payload"))
        val failure = runCatching { if (!dispatch(req)) throw Failed("unsupported", "${req.type} is not handled") }.exceptionOrNull()
            ?: return
        val errorType = (failure as? Failed)?.errorType ?: "internal_error"
        send(conn.user.userCode, "request_failed", obj("requestType" to req.type, "errorType" to errorType,
            "message" to (failure.message ?: failure.toString())), req.rid)
    }

    private fun user(code: String?) = code?.let(state.users::get) ?: throw Failed("not_found", "no such user $code")
    private fun content(code: String?) = code?.let(state.contents::get)?.takeIf { !it.deleted }
        ?: throw Failed("content_unavailable", "no such content $code")

    private fun dispatch(r: Req): Boolean {
        val u = r.user
        val p = r.p
        when (r.type) {
            // ------------------------------------------------------------ bootstrap and user
            "ui_state_update" -> {} // the page the app shows: nothing here follows it
            "app_init" -> {
                for (t in listOf("get_user_info", "get_contact_groups", "get_user_group", "get_channel_list", "get_guides",
                    "time_line", "time_line_score_changes", "game_purchase_list")) dispatch(Req(r.conn, t, null, null))
                send(u.userCode, "home_notifications", homeNotifications(r.conn, null))
                send(u.userCode, "game_session_membership", state.membership(u))
                send(u.userCode, "online_mode_binding_state", state.bindingState(u, ""))
                send(u.userCode, "get_content_list", contentList(u, obj("surface" to "square", "count" to 64), true))
                send(u.userCode, "get_content_edit", editReply(u, true, ""))
            }
            "get_user_info" -> r.reply(state.userJson(u, u))
            "get_contact_groups" -> r.reply(obj("groups" to arr(u.contacts.values.groupBy { it.category }.map { (cat, list) ->
                obj("category" to cat, "items" to arr(list.mapNotNull { state.users[it.userCode] }.map { state.userJson(it, u) }))
            })))
            "get_user_group" -> r.reply(arr(state.visibleGroups(u).map { state.groupJson(it, u) }))
            "get_channel_list" -> r.reply(arr(state.channels.values.filter { it.userCode == u.userCode }.map { state.channelJson(it, u) }))
            "get_guides" -> r.reply(obj("guides" to JsonArray()))
            "time_line" -> r.reply(state.timeline(u))
            "time_line_score_changes" -> r.reply(state.timelineScoreChanges(u))
            "home_notifications" -> {
                if (p.str("action") == "dismiss") u.notifications.remove(p.str("id"))
                r.reply(homeNotifications(r.conn, p.str("requestId") ?: r.rid))
            }
            // The map opened on the game: the running session's game objects, as one full snapshot with the next seq.
            "planet_game_view" -> if (p.bool("visible") == true) state.sessions.values.firstOrNull { it.userCode == u.userCode && it.status == "running" }?.let { s ->
                send(u.userCode, "planet_map_state", obj("seq" to ++r.conn.mapSeq, "mode" to "full", "state" to s.status, "coordSystem" to "WGS84",
                    "objects" to arr(state.games[s.gameId]?.objects.orEmpty())))
            }
            "update_user_info" -> {
                p.str("nickname")?.let { u.nickname = it }
                p.str("avatarImageUrl")?.takeIf { it.isNotBlank() }?.let { u.avatarImageUrl = it }
                p.str("selfIntro")?.let { u.selfIntro = it }
                p.get("userTags")?.takeIf { it.isJsonArray }?.let { u.userTags = it.asJsonArray }
                send(u.userCode, "get_user_info", state.userJson(u, u))
            }
            "search_contact_list" -> {
                val code = p.str("code").orEmpty().trim()
                // "user:<id>" asks by the numeric id (the profile card's code), anything else by user code.
                val byId = code.removePrefix("user:").takeIf { it != code }?.toIntOrNull()
                val found = if (byId != null) state.users.values.firstOrNull { it.id == byId } else state.users[code]
                r.reply(obj("code" to code,
                    "users" to arr(listOfNotNull(found).map { state.userJson(it, u) }),
                    "groups" to arr(listOfNotNull(state.groups[code]).map { state.groupJson(it, u) })))
            }
            "create_user_encyclopedia", "update_user_encyclopedia", "delete_user_encyclopedia" -> {
                val item = p.int("id")?.let { id -> u.wiki.firstOrNull { it.int("id") == id } }
                when (r.type) {
                    "create_user_encyclopedia" -> u.wiki += obj("id" to u.nextWikiId++, "directory" to p.str("directory").orEmpty(),
                        "content" to p.str("content"), "sortOrder" to u.wiki.size)
                    "delete_user_encyclopedia" -> u.wiki.remove(item ?: throw Failed("not_found", "no such item"))
                    else -> {
                        item ?: throw Failed("not_found", "no such item")
                        for (k in listOf("directory", "content", "sortOrder", "segments")) p.el(k)?.let { item.add(k, it) }
                    }
                }
                u.wiki.sortBy { it.int("sortOrder") }
                r.reply(obj("success" to true, "message" to "", "personalEncyclopedia" to arr(u.wiki)))
            }
            // ------------------------------------------------------------ contacts and groups
            "set_contact_category" -> {
                val peer = user(p.str("userCode"))
                if (peer === u) throw Failed("rejected", "cannot add yourself")
                val category = p.str("contactCategory").orEmpty()
                u.contacts.getOrPut(peer.userCode) { ContactRec(peer.userCode, category) }.category = category
                r.reply(obj("success" to true, "message" to "", "userCode" to peer.userCode, "contactCategory" to category))
                dispatch(Req(r.conn, "get_contact_groups", null, null))
            }
            "user_contact_management" -> {
                val peer = user(p.str("userCode"))
                when (p.str("command")) {
                    "add" -> if (peer !== u) u.contacts.getOrPut(peer.userCode) { ContactRec(peer.userCode, "circle") }
                    "delete" -> u.contacts.remove(peer.userCode)
                    else -> throw Failed("unsupported", "unknown command")
                }
                // The client keeps no reply of its own for this; it reads the contact groups again.
                dispatch(Req(r.conn, "get_contact_groups", null, null))
            }
            "set_notification_mode" -> {
                val peer = user(p.str("userCode"))
                val c = u.contacts[peer.userCode]
                c?.incomingNotificationMode = p.int("notification") ?: 0
                r.reply(obj("success" to (c != null), "message" to if (c == null) "not a contact" else "",
                    "userCode" to peer.userCode, "incomingNotificationMode" to c?.incomingNotificationMode,
                    "outgoingNotificationMode" to (peer.contacts[u.userCode]?.incomingNotificationMode ?: 0),
                    "blockedByContact" to (peer.contacts[u.userCode]?.category == "blocklist")))
            }
            "get_notification_mode" -> {
                val peer = user(p.str("userCode"))
                r.reply(obj("incomingNotificationMode" to (u.contacts[peer.userCode]?.incomingNotificationMode ?: 0),
                    "outgoingNotificationMode" to (peer.contacts[u.userCode]?.incomingNotificationMode ?: 0),
                    "belongsToWhichFriendCreatedGroup" to 0))
            }
            "set_manual_intimacy" -> {
                val c = contact(u, p.str("contactUserCode"))
                c.manualIntimacy = (p.dbl("score") ?: 0.0).coerceIn(0.0, 4096.0)
                val auto = state.privateMessageCount(u.userCode, c.userCode).toDouble()
                r.reply(obj("success" to true, "message" to "", "autoIntimacy" to auto, "manualIntimacy" to c.manualIntimacy,
                    "totalIntimacy" to auto * c.manualIntimacy, "exists" to true, "lastInteractTime" to c.lastInteractTime))
            }
            "set_relationship_tree" -> {
                val c = contact(u, p.str("contactUserCode"))
                p.str("treeSpecies")?.let { c.treeSpecies = it }
                p.dbl("treeLean")?.let { c.treeLean = it }
                r.reply(obj("success" to true, "message" to "", "contactUserCode" to c.userCode,
                    "treeSpecies" to c.treeSpecies, "treeLean" to c.treeLean))
            }
            "notify_intimacy_change" -> u.contacts[p.str("contactUserCode")]?.lastInteractTime = now()
            "update_group_user_status" -> {
                val g = state.groups[p.str("groupCode")]?.takeIf { u.userCode in it.members } ?: throw Failed("not_found", "no such group")
                val target = p.str("userCode")?.takeIf { it.isNotBlank() } ?: u.userCode
                if (target != u.userCode && g.ownerUserCode != u.userCode) throw Failed("rejected", "only the owner may do that")
                val m = g.members[target] ?: throw Failed("not_found", "not a member")
                for (k in listOf("isDisableVideo", "isDisableAudio", "isDisableNotification")) m.addProperty(k, p.int(k) ?: 0)
                r.reply(obj("groupCode" to g.groupCode, "userCode" to target, "isDisableVideo" to m.int("isDisableVideo"),
                    "isDisableAudio" to m.int("isDisableAudio"), "isDisableNotification" to m.int("isDisableNotification"),
                    "groupRole" to m.str("groupRole").orEmpty()))
            }
            "group_role_update" -> state.groups[p.str("groupCode") ?: p.str("groupId")]?.members?.get(u.userCode)
                ?.addProperty("groupRole", p.str("role").orEmpty())
            "nearby_contact_search" -> {
                val lat = p.dbl("latitude")
                val lng = p.dbl("longitude")
                if (lat != null && lng != null) u.lastLatLng = lat to lng
                val here = u.lastLatLng
                val radius = 1000.0
                val near = state.users.values.filter { it !== u && it.lastLatLng != null && here != null }
                    .map { it to distance(here!!, it.lastLatLng!!) }.filter { it.second <= radius }.sortedBy { it.second }
                r.reply(obj("command" to (p.str("command") ?: p.str("query")).orEmpty(), "radiusMeters" to radius,
                    "users" to arr(near.map { (o, d) -> obj("id" to o.id, "userCode" to o.userCode, "nickname" to o.nickname,
                        "avatarImageUrl" to o.avatarImageUrl, "distanceMeters" to d) }),
                    "groups" to JsonArray()))
            }
            // ------------------------------------------------------------ channels
            "update_channel" -> {
                val id = p.int("id")
                val name = p.str("channelName").orEmpty().trim()
                val done = when {
                    name.isEmpty() -> false
                    id == null -> {
                        val c = ChannelRec(state.nextId++, "C" + newCode().take(12), u.userCode, name, p.str("channelIntro"))
                        state.channels[c.channelCode] = c
                        true
                    }
                    else -> state.channels.values.firstOrNull { it.id == id && it.userCode == u.userCode }
                        ?.apply { channelName = name; channelIntro = p.str("channelIntro") } != null
                }
                val verb = if (id == null) "添加" else "修改"
                send(u.userCode, "eltatec_notification", obj("notification" to verb + if (done) "成功" else "失败"))
            }
            "delete_channel" -> {
                val c = state.channels.values.firstOrNull { it.id == p.int("id") && it.userCode == u.userCode }
                c?.let { state.channels.remove(it.channelCode) }
                send(u.userCode, "eltatec_notification", obj("notification" to if (c != null) "删除成功" else "删除失败"))
            }
            "update_channel_interest_score" -> p.str("channelCode")?.let { u.channelInterest[it] = p.dbl("score") ?: 1.0 }
            // ------------------------------------------------------------ content
            "get_content_list" -> {
                val list = contentList(u, p, false)
                r.reply(list)
                if (p.str("surface") != "planet") return true
                // The shop's games whose first object lies in the viewport, each in its resolution-15 cell (the app takes
                // markers in the reply's scope cells, which it reads at resolution 15).
                val viewport = p.o("viewport")
                val games = viewport?.let { v -> state.games.values.mapNotNull { g -> g.objects.firstOrNull()?.o("shape")
                    ?.let { it.el("center") ?: it.getAsJsonArray("points")?.firstOrNull() }?.asJsonArray
                    ?.let { h3.latLngToCellAddress(it[0].asDouble, it[1].asDouble, 15) }?.takeIf { inViewport(it, v) }?.let { g to it } } }.orEmpty()
                send(u.userCode, "game_planet_list", obj("ok" to true, "reason" to "", "requestId" to p.str("requestId"),
                    "mapScope" to viewport?.let { mapScope(it, 15).apply { getAsJsonArray("cells").addAll(arr(games.map { it.second })) } },
                    "items" to arr(games.map { (g, cell) -> state.gameJson(g, u).apply { addProperty("title", g.name)
                        addProperty("h3DisplayCell", cell); addProperty("coordSystem", "WGS84") } }), "environment" to "production"))
                // Once a connection, with the map's area: the banner into the shop while the shop has games, to a user who holds no
                // ticket yet (on a phone it takes the ribbon's place on the Planet page until its Close is tapped).
                if (viewport != null && !r.conn.hinted && state.games.isNotEmpty() && state.orders.values.none { it.userCode == u.userCode && it.status == "paid" }) {
                    r.conn.hinted = true
                    send(u.userCode, "planet_game_hint", obj("title" to state.games.values.last().name, "subTitle" to state.games.values.last().summary))
                }
            }
            "get_content" -> r.reply(obj("success" to true, "message" to "", "content" to state.contentJson(content(p.str("contentCode")), u)))
            "get_content_thread" -> {
                val c = content(p.str("contentCode"))
                r.reply(obj("success" to true, "message" to "", "thread" to obj(
                    "parents" to arr(parentRelations(c, u)), "current" to state.contentJson(c, u))))
            }
            "get_content_interact" -> {
                val c = content(p.str("contentCode"))
                val count = (p.int("count") ?: 50).coerceIn(1, 100)
                val kids = state.children(c, u).sortedByDescending { it.id }
                    .filter { k -> p.o("cursor")?.let { cur -> k.id < (cur.dbl("id") ?: 0.0).toLong() } ?: true }
                val page = kids.take(count)
                r.reply(obj("success" to true, "message" to "", "interact" to obj(
                    "parents" to arr(parentRelations(c, u)), "current" to state.contentJson(c, u),
                    "children" to arr(page.map { state.relationJson(it, u) }),
                    "nextChildrenCursor" to if (kids.size > count) obj("time" to page.last().createTime, "id" to page.last().id) else null)))
            }
            "content_delete" -> {
                val c = content(p.str("contentCode"))
                val own = c.userCode == u.userCode
                if (own) c.deleted = true
                r.reply(obj("success" to own, "message" to if (own) "" else "not_owner", "contentCode" to c.contentCode, "relationId" to c.relationId))
            }
            "content_relation_moderate" -> {
                val c = state.contents.values.firstOrNull { it.relationId == p.dbl("relationId")?.toLong() && !it.deleted }
                    ?: throw Failed("not_found", "no such relation")
                val allowed = c.targetCode?.let(state.contents::get)?.userCode == u.userCode
                if (allowed) c.relationState = if (p.bool("approve") == true) "approved" else "rejected"
                r.reply(obj("success" to allowed, "message" to if (allowed) "" else "not_owner", "contentCode" to c.contentCode, "relationId" to c.relationId))
            }
            "content_plus_add" -> {
                val c = content(p.str("contentCode"))
                if (c.windowDay != state.today()) { c.windowDay = state.today(); c.windowPlus.clear() }
                val window = c.windowPlus[u.userCode] ?: 0
                val accepted = (p.int("plus") ?: 1).coerceIn(0, 4 - window)
                c.windowPlus[u.userCode] = window + accepted
                c.lifetimePlus[u.userCode] = (c.lifetimePlus[u.userCode] ?: 0) + accepted
                val total = c.lifetimePlus.values.sum().toLong()
                val superPlus = c.lifetimePlus.values.count { it >= 4 }.toLong()
                r.reply(obj("success" to true, "message" to if (accepted == 0) "plus_limit_reached" else "",
                    "result" to obj("scoreType" to if (c.isComment) "comment" else "content", "contentCode" to c.contentCode,
                        "acceptedPlus" to accepted, "windowPlus" to window + accepted,
                        "lifetimePlus" to (c.lifetimePlus[u.userCode] ?: 0), "plusTotal" to total, "superPlus" to superPlus,
                        "commentLifetimePlus" to if (c.isComment) c.lifetimePlus[u.userCode] else 0,
                        "commentPlusTotal" to if (c.isComment) total else 0, "commentSuperPlus" to if (c.isComment) superPlus else 0),
                    "content" to state.contentJson(c, u)))
            }
            "content_seen_add" -> {
                p.get("contentCodes")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.forEach { code -> state.contents[code.asString]?.let { it.seenBy.add(u.userCode); p.str("source")?.let(it.seenFrom::add) } }
                r.reply(obj("success" to true, "message" to ""))
            }
            "content_seen_freeze" -> {
                val c = content(p.str("contentCode"))
                val seconds = p.int("freezeTime") ?: 0
                r.reply(obj("success" to true, "message" to "", "result" to obj("contentCode" to c.contentCode,
                    "freezeTime" to seconds, "resumeAt" to LocalDateTime.now(zone).plusSeconds(seconds.toLong()).toString().replace('T', ' ').take(19))))
            }
            "get_content_edit" -> r.reply(editReply(u, true, ""))
            "content_edit" -> contentEdit(r)
            "content_edit_undo" -> {
                val last = u.draftHistory.removeLastOrNull()
                if (last != null) u.draft = last
                r.reply(editReply(u, last != null, if (last == null) "nothing_to_undo" else ""))
            }
            "content_edit_cancel" -> {
                u.draft = JsonObject()
                u.draftHistory.clear()
                r.reply(editReply(u, true, ""))
            }
            "content_publish" -> publish(r)
            // ------------------------------------------------------------ chat
            "send_message" -> sendMessage(r)
            "open_conversation" -> {
                val type = p.int("type") ?: 0
                val code = p.str("code").orEmpty()
                val other = if (type == 1) code else user(code).userCode
                u.notifications.remove("chat:$code")
                r.reply(obj("type" to type, "code" to code,
                    "messageList" to arr(state.messages[state.conversationKey(type, u.userCode, other)].orEmpty().takeLast(100)),
                    "notificationMode" to obj("incomingNotificationMode" to (u.contacts[code]?.incomingNotificationMode ?: 0),
                        "outgoingNotificationMode" to (state.users[code]?.contacts?.get(u.userCode)?.incomingNotificationMode ?: 0),
                        "belongsToWhichFriendCreatedGroup" to 0),
                    "incomingNotificationMode" to (u.contacts[code]?.incomingNotificationMode ?: 0),
                    "voiceMessageMaxSeconds" to 60.0))
            }
            // ------------------------------------------------------------ online mode
            "online_mode_binding_request" -> {
                val target = user(p.str("targetUserCode"))
                if (target === u) throw Failed("rejected", "cannot bind yourself")
                val id = newCode()
                val created = Instant.now()
                val request = obj("requestId" to id, "requesterUserCode" to u.userCode, "receiverUserCode" to target.userCode,
                    "createTime" to created.toString(), "expireTime" to created.plusSeconds(600).toString())
                state.bindingRequests[id] = request
                val incoming = state.bindingState(target, "").getAsJsonArray("incomingRequests").first { (it as JsonObject).str("requestId") == id }
                send(target.userCode, "new_message", message(u.userCode, target.userCode, 9, 0, "", "online_mode_binding_request", id,
                    incoming.toString(), id))
                notify(target, "online:$id", "online_request", "requests", u, obj("requestId" to id),
                    listOf("accept_online_request", "ignore_online_request"))
                send(target.userCode, "online_mode_binding_state", state.bindingState(target, ""))
                send(u.userCode, "online_mode_binding_state", state.bindingState(u, ""), r.rid)
            }
            "online_mode_binding_decide" -> {
                val id = p.str("requestId") ?: p.str("bindingRequestId")
                val request = state.bindingRequests[id]?.takeIf { it.str("receiverUserCode") == u.userCode }
                    ?: throw Failed("not_found", "no such request")
                state.bindingRequests.remove(id)
                u.notifications.remove("online:$id")
                val requester = user(request.str("requesterUserCode"))
                if (p.str("decision") == "accept") {
                    // A new binding replaces any binding either side had.
                    state.bindings.entries.filter { e -> e.value.toList().any { it == u.userCode || it == requester.userCode } }.forEach { e ->
                        state.bindings.remove(e.key)
                        e.value.toList().filter { it != u.userCode && it != requester.userCode }
                            .forEach { other -> state.users[other]?.let { send(other, "online_mode_binding_state", state.bindingState(it, "replaced")) } }
                    }
                    val bindingId = newCode()
                    state.bindings[bindingId] = requester.userCode to u.userCode
                    state.bindingTimes[bindingId] = Instant.now().toString()
                }
                val reason = if (p.str("decision") == "accept") "accepted" else ""
                send(requester.userCode, "online_mode_binding_state", state.bindingState(requester, reason))
                send(u.userCode, "online_mode_binding_state", state.bindingState(u, reason), r.rid)
            }
            "online_mode_binding_unbind" -> {
                val pair = state.bindings[p.str("bindingId")]?.toList()?.takeIf { u.userCode in it }
                    ?: throw Failed("not_found", "no such binding")
                state.bindings.remove(p.str("bindingId"))
                val peer = user(pair.first { it != u.userCode })
                send(peer.userCode, "online_mode_binding_state", state.bindingState(peer, "unbound"))
                send(u.userCode, "online_mode_binding_state", state.bindingState(u, "unbound"), r.rid)
            }
            "online_mode_location" -> if (!relayLocation(u, p)) throw Failed("not_found", "no such binding")
            // ------------------------------------------------------------ uploads
            "smart_upload_start" -> uploadStart(r)
            "smart_upload_chunk_response" -> uploadChunk(r)
            "smart_upload_retry" -> {
                val up = uploads[p.str("sessionId")]?.takeIf { it.owner == u.userCode } ?: throw Failed("not_found", "no such session")
                requestChunk(up)
            }
            "smart_upload_status" -> {
                val up = uploads[p.str("sessionId")]?.takeIf { it.owner == u.userCode } ?: throw Failed("not_found", "no such session")
                send(u.userCode, "smart_upload_progress", obj("sessionId" to up.sessionId, "success" to true, "message" to "",
                    "data" to obj("status" to up.status, "batchId" to up.batchId, "totalFiles" to up.files.size,
                        "completedFiles" to up.urls.count { it != null })), r.rid)
            }
            "smart_upload_cancel" -> {
                val up = uploads.remove(p.str("sessionId")) ?: throw Failed("not_found", "no such session")
                r.reply(obj("sessionId" to up.sessionId, "success" to true, "message" to "",
                    "data" to obj("sessionId" to up.sessionId, "batchId" to up.batchId, "status" to "cancelled")))
            }
            "smart_upload_preview_update" -> r.reply(obj("sessionId" to p.str("sessionId"), "success" to true, "message" to "",
                "data" to obj("fileIndex" to (p.int("fileIndex") ?: 0), "status" to "accepted")))
            // ------------------------------------------------------------ events on the planet
            "get_event_list" -> {
                val day = p.str("startTime")?.take(10)
                val count = (p.int("count") ?: 20).coerceIn(1, 100)
                val page = (p.int("page") ?: 0).coerceAtLeast(0)
                r.reply(arr(state.events.values.filter { day == null || it.eventTime.take(10) == day }.sortedBy { it.eventTime }
                    .drop(page * count).take(count).map { state.eventJson(it, u) }))
            }
            // The events still running that the user organises, takes part in, or whose group the user is in.
            "get_upcoming_event_list" -> r.reply(arr(state.events.values.filter { e ->
                !e.ended && now() < state.eventEnd(e) &&
                    (u.userCode == e.organiser || u.userCode in e.participants || state.groups[e.groupCode]?.members?.containsKey(u.userCode) == true)
            }.sortedBy { it.eventTime }.map { state.eventJson(it, u) }))
            "event_seen_add" -> {
                val codes = p.get("eventCodes")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
                r.reply(obj("success" to true, "message" to "", "resultList" to arr(codes.mapNotNull(state.events::get).map {
                    obj("eventCode" to it.eventCode, "created" to it.seenBy.add(u.userCode))
                })))
            }
            "add_event_participant", "delete_event_participant" -> {
                val e = event(p.str("eventCode"))
                if (r.type == "add_event_participant") {
                    if (e.ended || now() >= state.eventEnd(e)) throw Failed("event_ended", "event_ended")
                    e.participants += u.userCode
                    e.memberStatus.remove(u.userCode)
                } else e.participants -= u.userCode
                e.revision++
                r.reply(obj("success" to true, "message" to "", "eventCode" to e.eventCode))
            }
            "get_event_participant" -> {
                val e = event(p.str("eventCode"))
                r.reply(obj("eventCode" to e.eventCode, "participantUsers" to arr(e.participants.mapNotNull(state.users::get).map { state.userJson(it, u) })))
            }
            "set_event_item" -> {
                val e = event(p.str("eventCode"))
                if (u.userCode !in e.participants && u.userCode != e.organiser) throw Failed("activity_not_participant", "activity_not_participant")
                e.items += obj("id" to e.items.size + 1, "eventCode" to e.eventCode, "item" to p.str("setItem").orEmpty(),
                    "latitude" to p.str("latitude").orEmpty(), "longitude" to p.str("longitude").orEmpty(), "radius" to "50", "visibleTime" to 600)
                r.reply(obj("success" to true, "message" to "", "eventCode" to e.eventCode))
            }
            "get_event_item_list" -> r.reply(arr(event(p.str("eventCode")).items))
            "get_event_detail" -> r.reply(state.eventJson(event(p.str("eventCode")), u))
            // The user's standing in the event: last known position, status and the radii of the game.
            "get_user_event_stats" -> {
                val e = event(p.str("eventCode"))
                r.reply(obj("eventCode" to e.eventCode, "userCode" to u.userCode, "latitude" to u.lastLatLng?.first?.toString().orEmpty(),
                    "longitude" to u.lastLatLng?.second?.toString().orEmpty(), "userStatus" to state.memberStatus(e, u)).apply { e.radii.forEach(::addProperty) })
            }
            // A member closes the group's event from the event map's menu: its running events end.
            "clear_event" -> {
                val g = state.groups[p.str("groupCode")]?.takeIf { u.userCode in it.members } ?: throw Failed("not_found", "no such group")
                state.events.values.filter { it.groupCode == g.groupCode && !it.ended }.forEach { it.ended = true; it.revision++ }
                r.reply(obj("success" to true, "message" to "", "groupCode" to g.groupCode))
            }
            // A chapter activity (an event of entryType "chapters"): members finish or leave it, its organiser ends it.
            "activity_game_control" -> {
                val e = event(p.str("eventCode"))
                val action = p.str("action").orEmpty()
                val owner = u.userCode == e.organiser
                val running = !e.ended && e.eventTime <= now() && now() < state.eventEnd(e)
                val reason = when {
                    action == "end" && !owner -> "activity_owner_required"
                    !owner && state.memberStatus(e, u) != "participating" -> "activity_not_participant"
                    e.eventTime > now() -> "activity_not_started"
                    action == "leave" && (owner || !running) -> "activity_exit_not_available"
                    !running -> "event_ended"
                    action !in setOf("finish", "end", "leave") -> "unsupported"
                    else -> null
                }
                if (reason != null) return r.reply(obj("ok" to false, "reason" to "", "reasonCode" to reason, "eventCode" to e.eventCode)).let { true }
                when (action) {
                    "end" -> e.ended = true
                    "leave" -> { e.participants -= u.userCode; e.memberStatus[u.userCode] = "left" }
                    else -> e.memberStatus[u.userCode] = "finished"
                }
                e.revision++
                r.reply(obj("ok" to true, "eventCode" to e.eventCode, "activity" to state.activityJson(e, u)))
            }
            // ------------------------------------------------------------ game sessions
            "game_session_start" -> {
                val gameId = p.str("gameId").orEmpty()
                val order = state.orders.values.firstOrNull { it.userCode == u.userCode && it.gameId == gameId && it.status == "paid" }
                val open = state.sessions.values.any { it.userCode == u.userCode && it.gameId == gameId && it.status != "finished" }
                if (order == null || open) {
                    return r.reply(obj("ok" to false, "reason" to "", "reasonCode" to if (order == null) "purchase_required" else "session_exists",
                        "session" to obj("gameId" to gameId))).let { true }
                }
                val s = SessionRec("gs" + newCode().take(16), gameId, u.userCode, order.orderId)
                state.sessions[s.sessionId] = s
                r.reply(obj("ok" to true, "reason" to "", "reasonCode" to "", "session" to state.sessionJson(s)))
                send(u.userCode, "game_session_membership", state.membership(u))
                // The new session is a "game play" entry of the player's timeline: it gets it again.
                send(u.userCode, "time_line", state.timeline(u))
                demandLocation(s)
            }
            "game_session_pause", "game_session_resume", "game_session_finish" -> {
                val s = state.sessions[p.str("sessionId")]?.takeIf { it.userCode == u.userCode }
                // A session not finished can be resumed: a paused one runs again, a running one (left without pausing) is gone back to.
                val from = when (r.type) { "game_session_pause" -> setOf("running"); else -> setOf("running", "paused") }
                val version = p.dbl("teamVersion")?.toLong()
                val reason = when {
                    s == null -> "session_not_found"
                    version != null && version != s.teamVersion -> "team_version_conflict"
                    s.status !in from -> "invalid_status"
                    else -> null
                }
                if (reason != null || s == null) {
                    return r.reply(obj("ok" to false, "reason" to "", "reasonCode" to reason, "session" to s?.let(state::sessionJson))).let { true }
                }
                s.status = when (r.type) { "game_session_pause" -> "paused"; "game_session_resume" -> "running"; else -> "finished" }
                s.updateTime = now()
                if (s.status == "paused") s.pauseTime = s.updateTime
                if (s.status == "finished") s.endTime = s.updateTime
                r.reply(obj("ok" to true, "reason" to "", "reasonCode" to "", "session" to state.sessionJson(s)))
                send(u.userCode, "game_session_membership", state.membership(u))
                demandLocation(s)
            }
            "game_session_detail" -> {
                val code = p.str("eventCode")
                if (code != null) {
                    val e = event(code)
                    return r.reply(obj("ok" to true, "eventCode" to e.eventCode, "detail" to obj("activity" to state.activityJson(e, u),
                        "status" to state.activityJson(e, u).str("state")))).let { true }
                }
                val s = state.sessions[p.str("sessionId")]?.takeIf { it.userCode == u.userCode }
                    ?: return r.reply(obj("ok" to false, "reason" to "session_not_found")).let { true }
                r.reply(obj("ok" to true, "reason" to "", "detail" to sessionDetail(s)))
            }
            // The player's sampled location: a running session keeps it as its route.
            "planet_location" -> {
                val lat = p.dbl("lat")
                val lng = p.dbl("lng")
                if (lat == null || lng == null) return r.reply(obj("ok" to false, "failureCode" to "invalid_location")).let { true }
                u.lastLatLng = lat to lng
                state.sessions.values.filter { it.userCode == u.userCode && it.status == "running" }.forEach { s ->
                    val open = openSteps(s).size
                    s.route += obj("locationId" to "${s.sessionId}-${s.route.size}", "userCode" to u.userCode, "lat" to lat, "lng" to lng,
                        "time" to Instant.now().toString(), "teamVersion" to s.teamVersion)
                    // A step just done: the player is sent the chapter as it stands (its finishing step once none is left).
                    if (openSteps(s).size < open) send(u.userCode, "game_session_detail", obj("ok" to true, "reason" to "", "detail" to sessionDetail(s)))
                }
                r.reply(obj("ok" to true))
            }
            // A session's recorded route, page by page (the cursor is the index of the next point).
            "game_playback" -> {
                val s = state.sessions[p.str("sessionId")]?.takeIf { it.userCode == u.userCode } ?: return r.reply(obj("ok" to false,
                    "reason" to if (p.str("sessionId") in state.sessions) "playback_forbidden" else "playback_not_found")).let { true }
                val limit = (p.int("limit") ?: 2000).coerceIn(1, 2000)
                val from = p.str("cursor")?.toIntOrNull()?.coerceIn(0, s.route.size) ?: 0
                val page = s.route.drop(from).take(limit)
                val complete = from + page.size >= s.route.size
                r.reply(obj("ok" to true, "reason" to "", "detail" to obj("sessionId" to s.sessionId, "gameId" to s.gameId,
                    "title" to (state.games[s.gameId]?.name ?: s.gameId), "source" to "session", "coordSystem" to "WGS84", "complete" to complete,
                    "players" to arr(listOf(obj("userCode" to u.userCode, "nickname" to u.nickname, "avatarImageUrl" to u.avatarImageUrl))),
                    "points" to arr(page), "nextCursor" to if (complete) "" else (from + page.size).toString())))
            }
            // ------------------------------------------------------------ purchases (billing: never paid here)
            "game_shop_detail" -> {
                val gameId = p.str("gameId").orEmpty()
                val g = state.games[gameId]
                r.reply(obj("ok" to (g != null), "reason" to if (g == null) "game_not_found" else "", "requestId" to (p.str("requestId") ?: r.rid),
                    "gameId" to gameId, "game" to g?.let { state.gameJson(it, u) }))
            }
            "game_shop_list" -> r.reply(obj("ok" to true, "reason" to "", "items" to arr(state.games.values.map { state.gameJson(it, u) })))
            "game_purchase_list" -> r.reply(obj("ok" to true, "reason" to "", "items" to arr(
                state.orders.values.filter { it.userCode == u.userCode && it.status == "paid" }.map {
                    // A ticket whose session is not finished (running or paused) can be continued.
                    val open = state.sessions.values.firstOrNull { s -> s.purchaseId == it.orderId && s.status != "finished" }
                    obj("purchaseId" to it.orderId, "gameId" to it.gameId, "platform" to "android", "storeProvider" to "wechat",
                        "environment" to "production", "purchaseStatus" to "active", "ticketOwnerUserCode" to u.userCode,
                        "hasRecoverableSession" to (open != null), "recoverableSessionId" to open?.sessionId.orEmpty())
                })))
            "game_order_create" -> {
                val gameId = p.str("gameId")?.takeIf { it.isNotBlank() } ?: throw Failed("invalid_request", "no gameId")
                if (state.orders.values.any { it.userCode == u.userCode && it.gameId == gameId && it.status == "paid" }) {
                    return r.reply(obj("ok" to false, "reasonCode" to "purchase_ticket_exists", "reason" to "already purchased")).let { true }
                }
                // No price list is served here yet, so the amount is 0; the order stays unpaid.
                val o = Order(newCode(), "T" + newCode().take(20), u.userCode, gameId, 0)
                o.storeProvider = p.str("storeProvider")?.takeIf { it.isNotBlank() } ?: "wechat"
                state.orders[o.orderId] = o
                // The partnerId and sign are empty in this stub, and prepayId is the order's own
                // outTradeNo. A real WeChat Pay app request is different: it carries a prepay id
                // from WeChat's order API and a signature from the merchant's server, and the
                // WeChat SDK needs both before a payment can go through.
                r.reply(obj("ok" to true, "reasonCode" to "", "reason" to "", "order" to orderJson(o), "payParams" to obj(
                    "appId" to System.getProperty("eltatec.stub.wechatAppId").orEmpty(), "partnerId" to "", "prepayId" to o.outTradeNo,
                    "package" to "Sign=WXPay", "nonceStr" to newCode(), "timeStamp" to (System.currentTimeMillis() / 1000).toString(), "sign" to "")))
            }
            "game_order_query" -> {
                val o = state.orders.values.firstOrNull { (it.orderId == p.str("orderId") || it.outTradeNo == p.str("outTradeNo")) && it.userCode == u.userCode }
                    ?: throw Failed("not_found", "no such order")
                r.reply(obj("ok" to true, "reasonCode" to "", "reason" to "", "order" to orderJson(o),
                    "purchase" to if (o.status == "paid") obj("purchaseStatus" to "active") else null))
            }
            else -> return false
        }
        return true
    }

    private fun event(code: String?) = code?.let(state.events::get) ?: throw Failed("event_not_found", "event_not_found")

    /** For tests only: the server's operators publish an event (the app has no message that makes one). */
    fun publishEvent(organiser: String, content: String, lat: Double, lng: Double, entryType: String, startsInMinutes: Long,
                     minutes: Int): String = synchronized(lock) {
        val time = LocalDateTime.now(zone).plusMinutes(startsInMinutes).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val e = EventRec("E" + newCode().take(12), organiser, content, time, minutes, lat, lng, entryType)
        state.events[e.eventCode] = e
        e.eventCode
    }

    /** For tests only: the server's operators put a game in the shop (the app has no message that makes one). */
    fun publishGame(name: String, summary: String, price: Double, objects: List<JsonObject>): String = synchronized(lock) {
        val g = GameRec("G" + newCode().take(12), name, summary, price, objects)
        state.games[g.gameId] = g
        g.gameId
    }

    private fun contact(u: UserRec, code: String?) = u.contacts[user(code).userCode] ?: throw Failed("not_found", "not a contact")

    /** The items [c] answers, nearest first, each with the relation that links its child to it. */
    private fun parentRelations(c: ContentRec, u: UserRec) = (listOf(c) + state.parents(c)).zipWithNext { child, parent ->
        obj("relationId" to (child.relationId ?: 0L), "relationType" to child.relationType.orEmpty(),
            "relationState" to child.relationState.orEmpty(), "createTime" to child.createTime, "content" to state.contentJson(parent, u, true))
    }

    /** A session's steps: one a placed object of its game, done once the route came within the object's radius (20 m at least). */
    private fun steps(s: SessionRec) = state.games[s.gameId]?.objects.orEmpty().mapNotNull { o ->
        val shape = o.o("shape")
        val points = shape?.get("center")?.takeIf { it.isJsonArray }?.let { listOf(it.asJsonArray) }
            ?: shape?.get("points")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonArray }?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val at = points.map { it[0].asDouble }.average() to points.map { it[1].asDouble }.average()
        val done = s.route.any { distance(at, it.dbl("lat")!! to it.dbl("lng")!!) <= maxOf(shape.dbl("radius") ?: 0.0, 20.0) }
        obj("stepId" to o.str("id"), "chapterId" to s.gameId, "title" to o.str("id"), "stepType" to "game",
            "status" to if (done) "completed" else "current", "canViewDetail" to true)
    }.onEachIndexed { i, step -> step.addProperty("stepIndex", i) }

    private fun openSteps(s: SessionRec) = steps(s).filter { it.str("status") != "completed" }

    /** A session's detail as the app reads it: its chapter holds the steps left, or, once all are done, the step that finishes it. */
    private fun sessionDetail(s: SessionRec): JsonObject {
        val steps = steps(s)
        val open = steps.filter { it.str("status") != "completed" }.ifEmpty {
            listOf(obj("stepId" to "finish", "chapterId" to s.gameId, "stepIndex" to steps.size, "title" to "Finish", "stepType" to "trigger",
                "status" to "current", "canViewDetail" to true, "mainAction" to "game_session_finish"))
        }
        return obj("session" to state.sessionJson(s), "status" to s.status, "game" to obj("gameId" to s.gameId),
            "teams" to arr(listOf(state.sessionJson(s))), "completedSteps" to arr(steps.filter { it.str("status") == "completed" }),
            "currentChapter" to obj("chapterId" to s.gameId, "chapterIndex" to s.currentChapterIndex, "title" to state.games[s.gameId]?.name,
                "status" to s.status, "steps" to arr(open)))
    }

    private fun distance(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(b.first - a.first)
        val dLng = Math.toRadians(b.second - a.second)
        val h = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(a.first)) * Math.cos(Math.toRadians(b.first)) * Math.sin(dLng / 2).let { it * it }
        return 2 * r * Math.asin(Math.sqrt(h))
    }

    // ---------------------------------------------------------------- home notifications

    private fun homeNotifications(conn: Conn, requestId: String?) = obj("success" to true, "message" to "",
        "requestId" to requestId, "streamId" to conn.streamId, "revision" to ++conn.revision,
        "items" to arr(conn.user.notifications.values.reversed()))

    private fun notify(to: UserRec, id: String, kind: String, section: String, from: UserRec, target: JsonObject,
                       actions: List<String>, count: Long? = null) {
        to.notifications.remove(id)
        to.notifications[id] = obj("id" to id, "kind" to kind, "section" to section,
            "entity" to obj("type" to "user", "code" to from.userCode, "name" to from.nickname, "avatarImageUrl" to from.avatarImageUrl),
            "target" to target, "count" to count, "state" to "", "updatedAt" to now(), "actions" to actions)
        // The app asks for the list again when it hears of new activity.
        send(to.userCode, "realtime_activity_list", JsonArray())
    }

    // ---------------------------------------------------------------- content lists

    private fun contentList(u: UserRec, p: JsonObject, snapshot: Boolean): JsonObject {
        val surface = p.str("surface") ?: "square"
        val status = p.int("status") ?: 0
        val count = (p.int("count") ?: 20).coerceIn(1, 100)
        val channel = p.str("channelCode")?.takeIf { it.isNotBlank() }
        val owner = p.str("userCode")?.takeIf { it.isNotBlank() }
        val relationState = p.str("relationState")?.takeIf { it.isNotBlank() }
        val cell = p.str("h3Cell")?.takeIf { it.isNotBlank() }
        val viewport = p.o("viewport")
        val startTime = p.str("startTime")?.takeIf { it.isNotBlank() }
        val cursorId = p.o("cursor")?.dbl("id")?.toLong()
        val today = now()
        val matching = state.contents.values.filter { c ->
            !c.deleted && c.shownStatus == status && (status == 0 || c.userCode == u.userCode) && surface in c.surfaces &&
                (c.userCode == u.userCode || (c.publishTime ?: "") <= today) &&
                (channel == null || c.channelCode == channel) && (owner == null || c.userCode == owner) &&
                (if (relationState != null) c.relationState == relationState && c.isComment
                else !c.isComment || p.bool("includeRelations") == true) &&
                (cell == null || inCell(c.h3Cell, cell)) && (viewport == null || inViewport(c.h3Cell, viewport)) &&
                (startTime == null || (c.publishTime ?: c.createTime) >= startTime)
        }.sortedByDescending { it.id }
        val after = if (cursorId != null) matching.filter { it.id < cursorId } else matching
        val page = after.take(count)
        val items = page.map { state.contentJson(it, u) }
        val out = obj("success" to true, "message" to "", "requestId" to if (snapshot) null else p.str("requestId"),
            "fullSnapshot" to snapshot, "surface" to surface, "sign" to (p.int("sign") ?: 0), "status" to status,
            "relationState" to relationState, "channelCode" to channel, "userCode" to owner, "servingSize" to p.int("servingSize"),
            "h3Cell" to cell, "startTime" to startTime,
            "channelInterestScore" to (channel?.let { u.channelInterest[it] } ?: 1.0),
            "channel" to channel?.let { state.channels[it] }?.let { state.channelJson(it, u) },
            "sysUser" to owner?.let { state.users[it] }?.let { state.userJson(it, u) },
            "nextCursor" to if (after.size > count) obj("time" to page.last().createTime, "id" to page.last().id) else null)
        if (surface == "square") {
            out.add("squareContent", arr(items))
            out.add("pagingSquareContent", arr(if (items.isEmpty()) emptyList() else listOf(obj(
                "gridContentList" to arr(items.mapIndexed { i, item ->
                    obj("squareContent" to item, "gridPosition" to listOf(i, 0), "gridSize" to listOf(1, 1), "height" to 1f, "pageLength" to items.size)
                }), "pageGridRatio" to listOf(1, items.size)))))
        } else if (surface == "planet") {
            // The planet map reads check-ins from contentList and square posts with a location from squareContent.
            val (squares, checkins) = page.partition { "square" in it.surfaces }
            out.add("contentList", arr(checkins.map { state.contentJson(it, u) }))
            out.add("squareContent", arr(squares.map { state.contentJson(it, u) }))
        } else {
            out.add("contentList", arr(items))
        }
        if (viewport != null) {
            val token = "rt-" + Integer.toHexString(page.joinToString { it.contentCode + it.updateTime }.hashCode())
            out.add("mapScope", mapScope(viewport))
            out.addProperty("resultToken", token)
            if (cursorId == null && p.str("knownResultToken") == token && p.bool("forceRefresh") != true) {
                out.remove("contentList")
                if (surface == "planet") out.remove("squareContent")
                out.addProperty("unchanged", true)
            }
        }
        return out
    }

    private fun inCell(contentCell: String, cell: String): Boolean = runCatching {
        val res = h3.getResolution(cell)
        contentCell.isNotBlank() && h3.getResolution(contentCell) >= res && h3.cellToParentAddress(contentCell, res) == cell
    }.getOrDefault(false)

    private fun inViewport(contentCell: String, v: JsonObject): Boolean {
        val (lat, lng) = cellLatLng(contentCell) ?: return false
        val west = v.dbl("west") ?: return false
        val east = v.dbl("east") ?: return false
        return lat >= (v.dbl("south") ?: 90.0) && lat <= (v.dbl("north") ?: -90.0) &&
            if (west <= east) lng in west..east else lng >= west || lng <= east
    }

    private fun mapScope(v: JsonObject, resolution: Int? = null): JsonObject {
        val north = v.dbl("north") ?: 0.0
        val south = v.dbl("south") ?: 0.0
        val span = north - south
        val res = resolution ?: when { span >= 20 -> 2; span >= 5 -> 4; span >= 1 -> 6; span >= 0.2 -> 8; else -> 10 }
        val west = v.dbl("west") ?: 0.0
        val east = v.dbl("east") ?: 0.0
        val lng = if (west <= east) (west + east) / 2 else ((west + east + 360) / 2).let { if (it > 180) it - 360 else it }
        return obj("resolution" to res, "cells" to listOf(h3.latLngToCellAddress((north + south) / 2, lng, res)))
    }

    // ---------------------------------------------------------------- composer

    private fun editState(u: UserRec): JsonObject {
        val d = u.draft.deepCopy()
        val text = d.str("textContent").orEmpty()
        val relation = d.o("relation")
        d.addProperty("editingRoute", when {
            d.str("h3Cell").orEmpty().isNotBlank() -> "planet"
            relation != null && relation.str("type") != "quote" -> "comment"
            text.isBlank() && d.el("voice") == null -> "undetermined"
            else -> "square"
        })
        d.addProperty("commentRouteLocked", relation != null && relation.str("type") != "quote")
        val media = (d.get("media") as? JsonArray)?.map { it.asString }.orEmpty()
        val photos = obj("contentDescription" to "<photo group>", "childElements" to arr(media.map { obj("contentDescription" to "<link>${pixelSize(it)}$it") }))
        // The text written with the photos stands above them, in the layout's own text element.
        if (media.isNotEmpty()) d.add("dynamicLayout", if (text.isBlank()) photos
            else obj("contentDescription" to "<layout> 2 blocks up to down", "childElements" to arr(listOf(textElement(text), photos))))
        d.addProperty("hasValidContent", text.isNotBlank() || d.el("voice") != null || media.isNotEmpty())
        d.addProperty("publishPending", false)
        d.addProperty("updateTime", u.draft.str("updateTime") ?: now())
        return d
    }

    /** A stored photo's size in pixels, read from its bytes, as a layout declares it ahead of the URL; none for other files. */
    private fun pixelSize(url: String): String {
        val bytes = state.files[url.removePrefix(baseUrl + "files/")]?.second ?: return ""
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return ""
        return "-width-${image.width}-width--height-${image.height}-height-"
    }

    private fun editReply(u: UserRec, success: Boolean, errorType: String) = obj("success" to success,
        "message" to errorType, "errorType" to errorType.ifEmpty { null }, "editing" to editState(u))

    private fun contentEdit(r: Req) {
        val u = r.user
        val p = r.p
        val before = u.draft.deepCopy()
        val d = u.draft
        when (p.str("type") ?: p.str("op")) {
            "text" -> d.addProperty("textContent", p.str("textContent") ?: p.str("str").orEmpty())
            "voice" -> d.add("voice", p.el("voice") ?: p.el("postVoice"))
            "channelCode" -> {
                val code = p.str("channelCode").orEmpty()
                if (code.isNotEmpty() && code !in state.channels) return r.reply(editReply(u, false, "channel_not_found"))
                d.addProperty("channelCode", code)
            }
            "contentSubtype" -> d.addProperty("contentSubtype", p.int("contentSubtype") ?: p.int("subType") ?: 0)
            "backgroundColors", "textColors" -> d.addProperty(p.str("type") ?: p.str("op"), p.str("textContent") ?: p.str("str"))
            "contentLocation" -> d.addProperty("h3Cell", p.str("h3Cell").orEmpty())
            "contentTime" -> d.add("contentTime", p.el("contentTime"))
            "relation" -> {
                val rel = p.o("relation") ?: JsonObject()
                val target = state.contents[rel.str("targetContentCode") ?: rel.str("contentCode")]?.takeIf { !it.deleted }
                    ?: return r.reply(editReply(u, false, "target_unavailable"))
                val type = rel.str("type").orEmpty()
                d.add("relation", obj("type" to type, "targetContentCode" to target.contentCode, "targetAvailable" to true))
                d.add("quoteParentNodeList", arr(if (type == "quote") listOf(state.contentJson(target, u, true)) else emptyList()))
                val cell = p.str("h3Cell") ?: p.str("contentCode")?.takeIf { runCatching { h3.isValidCell(it) }.getOrDefault(false) }
                if (type == "reply" && cell != null) d.addProperty("h3Cell", cell)
            }
            "existingContent" -> {
                val c = content(p.str("contentCode"))
                if (c.userCode != u.userCode) return r.reply(editReply(u, false, "not_owner"))
                u.draft = obj("textContent" to c.textContent, "voice" to c.voice, "h3Cell" to c.h3Cell, "channelCode" to c.channelCode,
                    "contentSubtype" to c.contentSubtype, "contentTime" to c.contentTime, "sourceContentCode" to c.contentCode,
                    "sourceState" to if (c.status == 0) "published" else "draft")
            }
            else -> return r.reply(editReply(u, false, "unsupported"))
        }
        u.draft.addProperty("updateTime", now())
        u.draftHistory.addLast(before)
        if (u.draftHistory.size > 50) u.draftHistory.removeFirst()
        r.reply(editReply(u, true, ""))
    }

    private fun publish(r: Req) {
        val u = r.user
        val p = r.p
        val d = u.draft
        val editing = editState(u)
        if (editing.bool("hasValidContent") != true) {
            return r.reply(obj("success" to false, "message" to "empty", "editing" to editing))
        }
        val relation = d.o("relation")
        val target = relation?.str("targetContentCode")?.let(state.contents::get)?.takeIf { !it.deleted }
        if (relation != null && target == null) return r.reply(obj("success" to false, "message" to "target_unavailable", "editing" to editing))
        val c = d.str("sourceContentCode")?.let(state.contents::get)?.takeIf { it.userCode == u.userCode && !it.deleted }
            ?: ContentRec(state.nextContentId++, "P" + newCode().take(16), u.userCode).also { state.contents[it.contentCode] = it }
        c.textContent = d.str("textContent").orEmpty()
        c.voice = d.el("voice")
        // A post given a layout is a layout body (the app gives those their detail's menu).
        editing.el("dynamicLayout")?.let { c.dynamicLayout = it; c.bodyType = "dynamic_layout" }
        if (c.voice != null && c.textContent.isBlank()) c.bodyType = "voice"
        c.h3Cell = d.str("h3Cell").orEmpty()
        c.channelCode = d.str("channelCode").orEmpty()
        c.contentSubtype = d.int("contentSubtype") ?: 0
        c.contentTime = d.el("contentTime")
        c.visibilityType = p.int("visibilityType") ?: 1
        c.whoCanSee = p.str("whoCanSee")
        c.scheduledPublishTime = p.str("scheduledPublishTime")
        c.seriesTargetCode = p.str("seriesTargetContentCode")
        // 1: a draft; 3: scheduled for later (published once its time comes); 0: published.
        c.status = when {
            p.bool("saveAsDraft") == true -> 1
            (c.scheduledPublishTime ?: "") > now() -> 3
            else -> 0
        }
        c.updateTime = now()
        if (c.status != 1 && c.publishTime == null) c.publishTime = c.scheduledPublishTime ?: now()
        if (target != null && c.targetCode == null) {
            c.targetCode = target.contentCode
            c.relationType = relation!!.str("type")
            c.relationId = c.id
            c.relationState = if (c.relationType == "public_comment" && target.userCode != u.userCode) "pending" else "approved"
            val owner = state.users[target.userCode]
            if (owner != null && owner !== u && c.status == 0) {
                // A public comment awaiting the owner's review: the commenter's pending comments, opened on their review page.
                if (c.relationState == "pending") notify(owner, "pending:${u.userCode}", "pending_comments", "social", u,
                    obj("contentCode" to c.contentCode), listOf("view_pending_comments", "dismiss"))
                else notify(owner, "content:${c.contentCode}", if (c.relationType == "quote") "content_quoted" else "content_reply",
                    "social", u, obj("contentCode" to c.contentCode), listOf("view_content", "view_content_and_dismiss", "dismiss"))
            }
        }
        u.draft = JsonObject()
        u.draftHistory.clear()
        r.reply(obj("success" to true, "message" to "", "resultId" to newCode(), "content" to state.contentJson(c, u), "editing" to null))
    }

    // ---------------------------------------------------------------- chat

    private fun message(from: String, to: String, type: Int, mediaType: Int, content: String, refType: String?, refId: String?,
                        refPayload: String? = null, code: String = newCode()) = obj(
        "messageCode" to code, "userCode" to from, "targetCode" to to, "type" to type, "mediaType" to mediaType,
        "content" to content, "sentTime" to now(), "sendState" to 1, "referenceType" to refType, "referenceId" to refId,
        "referenceTextContent" to refId?.let(state.contents::get)?.textContent, "referencePayload" to refPayload)

    private fun sendMessage(r: Req) {
        val u = r.user
        val p = r.p
        val type = p.int("type") ?: 0
        val targetCode = p.str("targetCode") ?: p.str("code") ?: throw Failed("rejected", "no target")
        val recipients = if (type == 1 || (type == 4 && targetCode in state.groups)) {
            val g = state.groups[targetCode]?.takeIf { u.userCode in it.members } ?: throw Failed("rejected", "no such group")
            g.members.keys.filter { it != u.userCode }
        } else {
            val peer = state.users[targetCode] ?: throw Failed("rejected", "no such user")
            if (peer.contacts[u.userCode]?.category == "blocklist") throw Failed("rejected", "blocked")
            listOf(peer.userCode)
        }
        val content = p.str("content") ?: p.str("msg").orEmpty()
        val msg = message(u.userCode, targetCode, type, p.int("mediaType") ?: 0, content, p.str("referenceType"), p.str("referenceId"))
        if (type == 0 || type == 1) {
            state.messages.getOrPut(state.conversationKey(type, u.userCode, targetCode)) { mutableListOf() } += msg
            u.contacts[targetCode]?.lastInteractTime = now()
            state.users[targetCode]?.contacts?.get(u.userCode)?.lastInteractTime = now()
        }
        if (type == 4) content.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }?.let { u.lastLatLng = it[0] to it[1] }
        send(u.userCode, "new_message", msg, r.rid)
        for (to in recipients) {
            send(to, "new_message", msg)
            val peer = state.users[to] ?: continue
            if (type == 0 || type == 1) {
                val id = "chat:" + if (type == 1) targetCode else u.userCode
                val count = (peer.notifications[id]?.get("count")?.asLong ?: 0L) + 1
                notify(peer, id, if (type == 1) "chat_group" else "chat_single", "social", u,
                    obj("conversationType" to type, "code" to if (type == 1) targetCode else u.userCode),
                    listOf("open_conversation", "dismiss"), count)
            }
        }
        // A stored private message changes both users' timelines: each gets it again.
        if (type == 0) for (who in listOf(u, state.users.getValue(targetCode))) send(who.userCode, "time_line", state.timeline(who))
    }

    // ---------------------------------------------------------------- online mode location

    fun relayLocation(u: UserRec, p: JsonObject): Boolean = synchronized(lock) {
        val bindingId = p.str("bindingId")
        val pair = state.bindings[bindingId]?.toList()?.takeIf { u.userCode in it } ?: return false
        val cell = p.str("h3Cell").orEmpty()
        cellLatLng(cell)?.let { u.lastLatLng = it }
        send(pair.first { it != u.userCode }, "online_mode_location", obj("bindingId" to bindingId, "senderUserCode" to u.userCode,
            "senderAvatarImageUrl" to u.avatarImageUrl, "h3Cell" to cell, "sentTime" to Instant.now().toString()))
        true
    }

    // ---------------------------------------------------------------- uploads

    fun storeFile(name: String, contentType: String, bytes: ByteArray): String = synchronized(lock) {
        val key = newCode().take(12) + "-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        state.files[key] = contentType to bytes
        baseUrl + "files/" + key
    }

    private fun uploadStart(r: Req) {
        val files = r.p.get("files")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        if (files.isEmpty()) {
            return r.reply(obj("success" to false, "message" to "no files", "data" to obj("errorType" to "invalid_request")))
        }
        val up = Upload(newCode(), r.user.userCode, files, r.p.str("uploadType"))
        uploads[up.sessionId] = up
        r.reply(obj("sessionId" to up.sessionId, "success" to true, "message" to "", "data" to obj(
            "sessionId" to up.sessionId, "batchId" to up.batchId, "totalFiles" to files.size,
            "files" to arr(files.mapIndexed { i, f ->
                obj("index" to i, "name" to f.str("name"), "size" to (f.dbl("size") ?: 0.0).toLong(),
                    "chunkSize" to chunkSize, "totalChunks" to totalChunks(f))
            }))))
        startFile(up)
    }

    private fun totalChunks(f: JsonObject) = (((f.dbl("size") ?: 0.0).toLong() + chunkSize - 1) / chunkSize).toInt().coerceAtLeast(1)

    private fun push(up: Upload, type: String, data: JsonObject) =
        send(up.owner, type, obj("sessionId" to up.sessionId, "success" to true, "message" to "", "data" to data))

    private fun startFile(up: Upload) {
        val f = up.files[up.fileIndex]
        up.chunkIndex = 0
        push(up, "smart_upload_file_start", obj("fileIndex" to up.fileIndex, "fileName" to f.str("name"),
            "fileSize" to (f.dbl("size") ?: 0.0).toLong(), "totalChunks" to totalChunks(f)))
        requestChunk(up)
    }

    private fun requestChunk(up: Upload) {
        up.chunkRequestId = newCode()
        push(up, "smart_upload_request_chunk", obj("requestId" to up.chunkRequestId, "fileIndex" to up.fileIndex,
            "fileName" to up.files[up.fileIndex].str("name"), "chunkIndex" to up.chunkIndex, "chunkSize" to chunkSize))
    }

    private fun uploadChunk(r: Req) {
        val p = r.p
        val up = uploads[p.str("sessionId")]?.takeIf { it.owner == r.user.userCode } ?: throw Failed("not_found", "no such session")
        if (p.int("fileIndex") != up.fileIndex || p.int("chunkIndex") != up.chunkIndex) return // stale chunk
        val bytes = Base64.getDecoder().decode(p.str("chunkData").orEmpty())
        val hash = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        val f = up.files[up.fileIndex]
        if (!hash.equals(p.str("chunkHash"), ignoreCase = true)) {
            push(up, "smart_upload_error", obj("errorType" to "chunk_hash_mismatch", "fileIndex" to up.fileIndex,
                "chunkIndex" to up.chunkIndex, "expectedHash" to p.str("chunkHash"), "actualHash" to hash,
                "isRecoverable" to true, "canRetry" to true))
            return requestChunk(up)
        }
        up.data[up.fileIndex].write(bytes)
        val total = totalChunks(f)
        up.chunkIndex++
        push(up, "smart_upload_file_progress", obj("fileIndex" to up.fileIndex, "fileName" to f.str("name"),
            "progress" to up.chunkIndex.toFloat() / total, "receivedChunks" to up.chunkIndex, "totalChunks" to total))
        if (up.chunkIndex < total) return requestChunk(up)
        val data = up.data[up.fileIndex].readByteArray()
        val type = when (f.str("type")) { "image" -> "image/*"; "video" -> "video/*"; "audio" -> "audio/*"; else -> "application/octet-stream" }
        val url = storeFile(f.str("name") ?: "file", type, data)
        up.urls[up.fileIndex] = url
        push(up, "smart_upload_file_complete", obj("fileIndex" to up.fileIndex, "fileName" to f.str("name"), "fileSize" to data.size,
            "fileUrl" to url, "success" to true, "totalChunks" to total, "receivedChunks" to total,
            "completedFiles" to up.fileIndex + 1, "totalFiles" to up.files.size))
        if (++up.fileIndex < up.files.size) return startFile(up)
        up.status = "completed"
        uploads.remove(up.sessionId)
        // The composer's upload ("content_edit") puts its media into the owner's draft, told as an edit.
        if (up.uploadType == "content_edit") state.users[up.owner]?.let { owner ->
            owner.draftHistory.addLast(owner.draft.deepCopy())
            owner.draft.add("media", (owner.draft.get("media") as? JsonArray ?: JsonArray()).apply { up.urls.forEach { add(it) } })
            send(owner.userCode, "content_edit", editReply(owner, true, ""))
        }
        push(up, "smart_upload_complete", obj("sessionId" to up.sessionId, "batchId" to up.batchId, "totalFiles" to up.files.size,
            "successFiles" to up.files.size, "completeFiles" to up.files.size, "failedFiles" to 0, "status" to "completed",
            "results" to arr(up.files.mapIndexed { i, file -> obj("index" to i, "fileName" to file.str("name"), "fileUrl" to up.urls[i], "success" to true) })))
    }

    // ---------------------------------------------------------------- orders

    private fun orderJson(o: Order) = obj("orderId" to o.orderId, "outTradeNo" to o.outTradeNo, "status" to o.status,
        "amount" to o.amount, "currency" to "CNY", "storeProvider" to "wechat", "gameId" to o.gameId)

    fun markOrderPaid(orderId: String): Boolean = synchronized(lock) {
        val o = state.orders[orderId] ?: return false
        o.status = "paid"
        send(o.userCode, "game_purchase_paid", obj("ok" to true, "orderId" to o.orderId, "outTradeNo" to o.outTradeNo,
            "purchase" to obj("purchaseStatus" to "active")))
        true
    }
}
