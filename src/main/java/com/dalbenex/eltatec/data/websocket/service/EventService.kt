package com.dalbenex.eltatec.data.websocket.service

/**
 * Every method returns Unit, so a call gives its caller no result.
 */
interface EventService {
    fun addEventInterest(eventCode: String, remark: String)

    fun getEventParticipants(eventCode: String)

    fun getEventItemList(eventCode: String)

    fun setEventItem(eventCode: String, latitude: String, longitude: String, itemId: String)

    fun getUserEventStats(eventCode: String)
}
