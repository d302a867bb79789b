package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.EventParticipantRequest
import com.dalbenex.eltatec.data.model.websocket.EventRequest
import com.dalbenex.eltatec.data.model.websocket.GetUserEventStatsRequest
import com.dalbenex.eltatec.data.model.websocket.SetEventItemRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds no state. Each method reads the application-wide client when it is called.
 */
@Singleton
class EventServiceImpl @Inject constructor() : EventService {

    override fun addEventInterest(eventCode: String, remark: String) {
        // Read on every call, so a replaced client is picked up without re-injection.
        val ws = EltaTecApplication.webSocketClient
        val event = Event(
            "add_event_interest_record",
            EventParticipantRequest(eventCode, remark = remark)
        )
        // All five requests pass the same trailing flag, true, alongside the type and payload.
        ws.sendEvent(event.payload, event.type, true)
    }

    override fun getEventParticipants(eventCode: String) {
        val ws = EltaTecApplication.webSocketClient
        val event = Event(
            "get_event_participant",
            EventParticipantRequest(eventCode)
        )
        ws.sendEvent(event.payload, event.type, true)
    }

    override fun getEventItemList(eventCode: String) {
        val ws = EltaTecApplication.webSocketClient
        val event = Event(
            "get_event_item_list",
            EventRequest(eventCode)
        )
        ws.sendEvent(event.payload, event.type, true)
    }

    /**
     * Latitude and longitude are forwarded as given. Nothing here parses them or checks their
     * range.
     */
    override fun setEventItem(eventCode: String, latitude: String, longitude: String, itemId: String) {
        val ws = EltaTecApplication.webSocketClient
        val event = Event(
            "set_event_item",
            SetEventItemRequest(setItem = itemId, latitude = latitude, longitude = longitude, eventCode = eventCode)
        )
        ws.sendEvent(event.payload, event.type, true)
    }

    override fun getUserEventStats(eventCode: String) {
        val ws = EltaTecApplication.webSocketClient
        val event = Event(
            "get_user_event_stats",
            GetUserEventStatsRequest(eventCode)
        )
        ws.sendEvent(event.payload, event.type, true)
    }
}
