/*
 * Turns one raw WebSocket text frame into a DecodedWebSocketEvent by looking up the frame's "type"
 * in a table of payload decoders. The table is built once from register calls. Each call binds a
 * decoder made by payloadDecoder to one or more type names: a custom function tried first, or Gson
 * with the full generic type. decodeWebSocketEvent parses the envelope and pulls upload details
 * out of smart_upload_ frames. It may switch a failed upload start to the error decoder, wraps the
 * payload decode in a Result, and adds side readings for event failures and game session
 * responses. All Gson work goes through the one shared gson instance.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.NotificationMode
import com.dalbenex.eltatec.data.model.TimelineScoreChange
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.ChapterActivityResponse
import com.dalbenex.eltatec.data.model.websocket.ContactGroupsPayload
import com.dalbenex.eltatec.data.model.websocket.ContentCodeMutationResponse
import com.dalbenex.eltatec.data.model.websocket.ContentEditResponse
import com.dalbenex.eltatec.data.model.websocket.ContentInteractResponse
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.data.model.websocket.ContentMutationResponse
import com.dalbenex.eltatec.data.model.websocket.ContentPlusResult
import com.dalbenex.eltatec.data.model.websocket.ContentPublishResponse
import com.dalbenex.eltatec.data.model.websocket.ContentReplyAcknowledgeResult
import com.dalbenex.eltatec.data.model.websocket.ContentResponse
import com.dalbenex.eltatec.data.model.websocket.ContentSeenAddResponse
import com.dalbenex.eltatec.data.model.websocket.ContentSeenFreezeResult
import com.dalbenex.eltatec.data.model.websocket.ContentThreadResponse
import com.dalbenex.eltatec.data.model.websocket.EventItemResponse
import com.dalbenex.eltatec.data.model.websocket.EventParticipantResponse
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.data.model.websocket.EventSeenAddResponse
import com.dalbenex.eltatec.data.model.websocket.EventStatusBarResponse
import com.dalbenex.eltatec.data.model.websocket.FcEventSummary
import com.dalbenex.eltatec.data.model.websocket.FcEventUserStats
import com.dalbenex.eltatec.data.model.websocket.FcMessage
import com.dalbenex.eltatec.data.model.websocket.EltatecNotificationResponse
import com.dalbenex.eltatec.data.model.websocket.GameOrderCreateResponse
import com.dalbenex.eltatec.data.model.websocket.GameOrderQueryResponse
import com.dalbenex.eltatec.data.model.websocket.GamePlaybackResponse
import com.dalbenex.eltatec.data.model.websocket.decodeGamePlayback
import com.dalbenex.eltatec.data.model.websocket.GamePurchaseListResponse
import com.dalbenex.eltatec.data.model.websocket.GamePurchasePaidPush
import com.dalbenex.eltatec.data.model.websocket.GameSessionDetailResponse
import com.dalbenex.eltatec.data.model.websocket.GameSessionMembership
import com.dalbenex.eltatec.data.model.websocket.GameSessionResponse
import com.dalbenex.eltatec.data.model.websocket.GameShopDetailResponse
import com.dalbenex.eltatec.data.model.websocket.GameShopListResponse
import com.dalbenex.eltatec.data.model.websocket.GeoGameResult
import com.dalbenex.eltatec.data.model.websocket.GeoGameState
import com.dalbenex.eltatec.data.model.websocket.decodeGeoGameState
import com.dalbenex.eltatec.data.model.websocket.GetGuidesResponse
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationsResponse
import com.dalbenex.eltatec.data.model.websocket.IntimacyStatsResponse
import com.dalbenex.eltatec.data.model.websocket.MapCircle
import com.dalbenex.eltatec.data.model.websocket.MediaProcessingSnapshot
import com.dalbenex.eltatec.data.model.websocket.NearbyContactSearchResponse
import com.dalbenex.eltatec.data.model.websocket.OnlineModeBindingStatePayload
import com.dalbenex.eltatec.data.model.websocket.OnlineModeLocationReceivePayload
import com.dalbenex.eltatec.data.model.websocket.OpenConversationStruct
import com.dalbenex.eltatec.data.model.websocket.PlanetActionResponse
import com.dalbenex.eltatec.data.model.websocket.PlanetBottomContent
import com.dalbenex.eltatec.data.model.websocket.PlanetGameHint
import com.dalbenex.eltatec.data.model.websocket.PlanetGameListResponse
import com.dalbenex.eltatec.data.model.websocket.RequestFailed
import com.dalbenex.eltatec.data.model.websocket.SearchContactListResponse
import com.dalbenex.eltatec.data.model.websocket.SetContactCategoryResponse
import com.dalbenex.eltatec.data.model.websocket.SetNotificationModeResponse
import com.dalbenex.eltatec.data.model.websocket.SetRelationshipTreeResponse
import com.dalbenex.eltatec.data.model.websocket.SmartUploadCancelData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadCompleteData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadErrorData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadFileCompleteData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadFileProgressData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadFileStartData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadPreviewAck
import com.dalbenex.eltatec.data.model.websocket.SmartUploadProgressData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadRequestChunkData
import com.dalbenex.eltatec.data.model.websocket.SmartUploadResponse
import com.dalbenex.eltatec.data.model.websocket.SmartUploadSessionData
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.data.model.websocket.UpdateGroupUserStatusResponse
import com.dalbenex.eltatec.data.model.websocket.UserEncyclopediaWriteResponse
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse

import java.lang.reflect.Type

/**
 * Shared default Gson with no custom type adapters, used by every Gson-backed decoder and by the
 * side decodes in decodeWebSocketEvent.
 */
val gson = Gson()

/**
 * Maps each envelope type name to its decoder. Several names may share one decoder; for example,
 * the four game_session_ actions all decode to GameSessionResponse. register uses put, so
 * registering a name a second time replaces the earlier decoder without warning. A name with no
 * entry here gives a failed payload Result, not an exception.
 */
val payloadDecoders: Map<String, PayloadDecoder> = buildMap<String, PayloadDecoder> {
    // Custom decoding: asJsonObject throws if the payload is not a JSON object, and that exception
    // ends up as the Result failure. If decodeGamePlayback returns null, the decoder falls back to
    // Gson with the GamePlaybackResponse type.
    register(payloadDecoder<GamePlaybackResponse> { decodeGamePlayback(it.asJsonObject) }, "game_playback")
    register(payloadDecoder<PlanetBottomContent>(), "planet_bottom_content")
    register(payloadDecoder<ChapterActivityResponse>(), "activity_game_control")
    register(payloadDecoder<RequestFailed>(), "request_failed")
    register(payloadDecoder<ContentListResponse>(), "get_content_list")
    register(payloadDecoder<ContentResponse>(), "get_content")
    register(payloadDecoder<ContentThreadResponse>(), "get_content_thread")
    register(payloadDecoder<ContentInteractResponse>(), "get_content_interact")
    // The list type keeps its element type through the TypeToken, so Gson builds Channel elements
    // rather than generic maps.
    register(payloadDecoder<List<Channel>>(), "get_channel_list")
    register(payloadDecoder<ContentEditResponse>(), "get_content_edit", "content_edit", "content_edit_undo", "content_edit_cancel")
    register(payloadDecoder<ContentPublishResponse>(), "content_publish")
    register(payloadDecoder<ContentCodeMutationResponse>(), "content_delete", "content_relation_moderate")
    // The type argument of ContentMutationResponse selects how its generic part is read; each
    // mutation below picks its own result class.
    register(payloadDecoder<ContentMutationResponse<ContentSeenFreezeResult>>(), "content_seen_freeze")
    register(payloadDecoder<ContentSeenAddResponse>(), "content_seen_add")
    register(payloadDecoder<ContentMutationResponse<ContentPlusResult>>(), "content_plus_add")

    register(payloadDecoder<ContentMutationResponse<ContentReplyAcknowledgeResult>>(), "content_reply_acknowledge")
    // With Any as the argument, Gson reads the generic part into its default forms: maps, lists,
    // strings, doubles and booleans.
    register(payloadDecoder<ContentMutationResponse<Any>>(), "content_join", "content_leave")
    register(payloadDecoder<ContactGroupsPayload>(), "get_contact_groups")
    register(payloadDecoder<SetContactCategoryResponse>(), "set_contact_category")
    register(payloadDecoder<SetNotificationModeResponse>(), "set_notification_mode")
    register(payloadDecoder<List<UserGroupResponse>>(), "get_user_group")
    register(payloadDecoder<UpdateGroupUserStatusResponse>(), "update_group_user_status")
    register(payloadDecoder<SearchContactListResponse>(), "search_contact_list")
    register(payloadDecoder<NearbyContactSearchResponse>(), "nearby_contact_search")
    register(payloadDecoder<List<TimelineResponse>>(), "time_line")
    register(payloadDecoder<List<TimelineScoreChange>>(), "time_line_score_changes")
    register(payloadDecoder<GetGuidesResponse>(), "get_guides")
    register(payloadDecoder<UserEncyclopediaWriteResponse>(), "create_user_encyclopedia", "update_user_encyclopedia", "delete_user_encyclopedia")
    register(payloadDecoder<IntimacyStatsResponse>(), "set_manual_intimacy", "get_intimacy_stats")
    register(payloadDecoder<List<MapCircle>>(), "map_circle")
    register(payloadDecoder<EventResponse>(), "get_event_detail")
    register(payloadDecoder<List<EventResponse>>(), "get_event_list", "get_upcoming_event_list")
    register(payloadDecoder<EventSeenAddResponse>(), "event_seen_add")
    register(payloadDecoder<List<EventItemResponse>>(), "get_event_item_list")
    register(payloadDecoder<FcEventUserStats>(), "get_user_event_stats")
    register(payloadDecoder<EventStatusBarResponse>(), "event_status_bar")
    // These four names, like game_session_detail, also get a ChapterActivityResponse side decode
    // in decodeWebSocketEvent.
    register(payloadDecoder<GameSessionResponse>(),
        "game_session_start", "game_session_pause", "game_session_resume", "game_session_finish")
    register(payloadDecoder<GameSessionMembership>(), "game_session_membership")
    register(payloadDecoder<GameSessionDetailResponse>(), "game_session_detail")
    // A second custom decoder. It has the same rules as game_playback: the payload must be an
    // object, and a null result falls back to Gson.
    register(payloadDecoder<GeoGameState> { decodeGeoGameState(it.asJsonObject) }, "planet_map_state")
    register(payloadDecoder<PlanetActionResponse>(), "planet_action", "planet_location")
    register(payloadDecoder<GeoGameResult>(), "geo_game_result")
    register(payloadDecoder<PlanetGameHint>(), "planet_game_hint")
    register(payloadDecoder<SetRelationshipTreeResponse>(), "set_relationship_tree")
    register(payloadDecoder<PlanetGameListResponse>(), "game_planet_list")
    register(payloadDecoder<GameShopDetailResponse>(),
        "game_shop_detail")
    register(payloadDecoder<GameShopListResponse>(), "game_shop_list")
    register(payloadDecoder<GamePurchaseListResponse>(), "game_purchase_list")
    register(payloadDecoder<GameOrderCreateResponse>(), "game_order_create")
    register(payloadDecoder<GameOrderQueryResponse>(), "game_order_query")
    register(payloadDecoder<GamePurchasePaidPush>(), "game_purchase_paid")
    // For every smart_upload_ name, decodeWebSocketEvent also builds UploadEventInfo from the
    // payload. The smart_upload_error entry also serves smart_upload_start frames that report
    // failure with an errorType.
    register(payloadDecoder<SmartUploadResponse<SmartUploadPreviewAck>>(), "smart_upload_preview_update")
    register(payloadDecoder<SmartUploadResponse<SmartUploadSessionData>>(), "smart_upload_start")
    register(payloadDecoder<SmartUploadResponse<SmartUploadProgressData>>(), "smart_upload_progress")
    register(payloadDecoder<SmartUploadResponse<SmartUploadFileStartData>>(), "smart_upload_file_start")
    register(payloadDecoder<SmartUploadResponse<SmartUploadRequestChunkData>>(), "smart_upload_request_chunk")
    register(payloadDecoder<SmartUploadResponse<SmartUploadFileProgressData>>(), "smart_upload_file_progress")
    register(payloadDecoder<SmartUploadResponse<SmartUploadFileCompleteData>>(), "smart_upload_file_complete")
    register(payloadDecoder<SmartUploadResponse<SmartUploadCompleteData>>(), "smart_upload_complete")
    register(payloadDecoder<SmartUploadResponse<SmartUploadErrorData>>(), "smart_upload_error")
    register(payloadDecoder<SmartUploadResponse<SmartUploadCancelData>>(), "smart_upload_cancel")
    register(payloadDecoder<NotificationMode>(), "get_notification_mode")
    register(payloadDecoder<EltatecNotificationResponse>(), "eltatec_notification")
    register(payloadDecoder<HomeNotificationsResponse>(), "home_notifications")
    register(payloadDecoder<FcMessage>(), "new_message")
    register(payloadDecoder<OpenConversationStruct>(), "open_conversation")
    register(payloadDecoder<EventParticipantResponse>(), "get_event_participant")
    register(payloadDecoder<List<FcEventSummary>>(), "get_event_summary")
    register(payloadDecoder<User>(), "get_user_info")
    register(payloadDecoder<OnlineModeBindingStatePayload>(), "online_mode_binding_state")
    register(payloadDecoder<OnlineModeLocationReceivePayload>(), "online_mode_location")
}

/**
 * Builds a decoder for [T]; when no custom decoder is given or it yields null,
 * the payload is read by Gson with the full generic type of [T].
 */
private inline fun <reified T> payloadDecoder(noinline decode: ((JsonElement) -> Any?)? = null): PayloadDecoder {
    // The anonymous TypeToken subclass records T with its type arguments at the call site. This
    // works because the function is inline and T is reified; for example, List<EventResponse>
    // keeps EventResponse for Gson.
    val type: Type = object : TypeToken<T>() {}.type
    // A custom function runs first, and Gson runs only when it returns null. If the custom
    // function throws, Gson is not tried. A JSON null payload makes Gson return null, so
    // requireNotNull throws IllegalArgumentException, which decodeWebSocketEvent turns into a
    // failed Result.
    return PayloadDecoder(type) { payload ->
        requireNotNull(decode?.invoke(payload) ?: gson.fromJson<Any>(payload, type))
    }
}

/**
 * Puts the decoder under each given name, overwriting any entry already present. With no names,
 * nothing is added.
 */
fun MutableMap<String, PayloadDecoder>.register(decoder: PayloadDecoder, vararg types: String) {
    for (type in types) {
        put(type, decoder)
    }
}

/**
 * Invalid JSON, a non-object frame, a missing or null type, or a non-object upload data or
 * processing value throw out of this function. Payload decoding errors do not throw; they land in
 * the payload Result.
 */
fun decodeWebSocketEvent(text: String): DecodedWebSocketEvent {
    // JsonParser throws on malformed text, and asJsonObject throws when the top-level value is an
    // array or primitive.
    val raw = JsonParser.parseString(text).asJsonObject
    // A missing or JSON-null type makes str return null, and requireNotNull then throws
    // IllegalArgumentException.
    val type = requireNotNull(raw.str("type"))
    // Null only when the key is absent. An explicit "payload": null comes back as a JsonNull
    // element, which reaches the decoder; Gson then yields null and the Result fails through
    // requireNotNull.
    val payloadElement = raw["payload"]
    // Upload info exists only for smart_upload_ types whose payload is a JSON object; any other
    // frame gets null here.
    val uploadInfo = if (type.startsWith("smart_upload_") && payloadElement?.isJsonObject == true) {
        val obj = payloadElement.asJsonObject
        // When data is absent or null, every field read from it below is null. Data that is
        // present but not an object throws, since this runs outside runCatching.
        val data = obj.get("data")?.takeIf { !it.isJsonNull }?.asJsonObject
        // processing is read twice: the whole object into a MediaProcessingSnapshot here, and its
        // status string separately below.
        val processingSnapshot = data?.get("processing")?.takeIf { !it.isJsonNull }?.let {
            gson.fromJson(it, MediaProcessingSnapshot::class.java)
        }
        val processingStatus = data?.get("processing")?.takeIf { !it.isJsonNull }?.asJsonObject?.str("status")
        // sessionId becomes an empty string when missing. success stays null when absent, so only
        // an explicit false can trigger the remap below.
        UploadEventInfo(
            sessionId = obj.str("sessionId").orEmpty(),
            success = obj["success"]?.takeIf { !it.isJsonNull }?.asBoolean,
            errorType = data?.str("errorType"),
            error = data?.str("error"),
            status = data?.str("status"),
            processingStatus = processingStatus,
            processing = processingSnapshot
        )
    } else {
        // Frames that are not upload events carry no upload info.
        null
    }
    // A failed upload start that carries an error type is decoded as an upload error.
    val effectiveType = if (type == "smart_upload_start" && uploadInfo?.success == false && uploadInfo.errorType != null) {
        "smart_upload_error"
    } else {
        // Example: smart_upload_start with success false and data.errorType set decodes with the
        // SmartUploadErrorData decoder. The event's type still reads smart_upload_start. If
        // success is false but errorType is missing, the start decoder is kept.
        type
    }
    // The lookup uses effectiveType, so payloadType reflects the switched decoder while type keeps
    // the original name.
    val decoder = payloadDecoders[effectiveType]
    // The type check comes first: an unregistered type fails with "Unknown event" plus the
    // original type. A registered type without a payload key fails with "Required value was
    // null.". Exceptions thrown by a decoder are also kept as the failure.
    val payload = runCatching { decoder?.let { it.decode(payloadElement ?: throw IllegalArgumentException("Required value was null.")) } ?: throw IllegalArgumentException("Unknown event $type") }
    // For these event names, with an object payload whose success is explicitly false, this builds
    // a RequestFailed; a missing errorType or message becomes an empty string.
    // add_event_participant, delete_event_participant and set_event_item have no decoder, so their
    // payload Result always fails and this field is their only decoded outcome. The primary decode
    // is still attempted for the others.
    val failure = if (type in setOf(
            "get_event_detail", "get_event_list", "add_event_participant", "delete_event_participant",
            "get_user_event_stats", "set_event_item", "get_event_item_list"
        ) && payloadElement?.isJsonObject == true
    ) payloadElement.asJsonObject.let { obj ->
        if (obj["success"]?.takeIf { !it.isJsonNull }?.asBoolean == false) RequestFailed(type, obj.str("errorType").orEmpty(), obj.str("message").orEmpty()) else null
    } else null
    // Side decode: the same payload is read again as ChapterActivityResponse, apart from the
    // primary decode. For activity_game_control this repeats that decode, and any exception
    // becomes null.
    val activityResponse = if (type in setOf(
            "game_session_detail", "game_session_start", "game_session_resume",
            "game_session_pause", "game_session_finish", "activity_game_control"
        )
    ) {
        // When the payload key is absent, Gson returns null here instead of throwing.
        runCatching {
            gson.fromJson(payloadElement, ChapterActivityResponse::class.java)
        }.getOrNull()
    } else {
        null
    }
    // payloadType is null for unregistered types. requestId comes from the envelope, not the
    // payload, and is null when absent.
    return DecodedWebSocketEvent(
        type = type,
        payloadType = decoder?.type,
        payload = payload,
        upload = uploadInfo,
        requestId = raw.str("requestId"),
        activityFailure = failure,
        chapterResponse = activityResponse
    )
}

/**
 * Returns null for a missing key or JSON null. A number or boolean comes back as its text form,
 * while an object value throws.
 */
fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
