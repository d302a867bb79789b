/*
 * Writes a ContentTimeRequest as a JSON object with a fixed type, its requestId, a nested
 * contentTime and an optional resolutionRatio; reading is unsupported.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class ContentTimeRequestAdapter : TypeAdapter<ContentTimeRequest>() {

    override fun write(writer: JsonWriter, value: ContentTimeRequest) {
        writer.beginObject()
            .name("type").value("contentTime")
            .name("requestId").value(value.requestId)
            .name("contentTime")
        // Each edit is converted to the matching ContentTime and written by ContentTimeAdapter, so
        // the nested object uses the fields that adapter reads.
        when (val contentTime = value.contentTime) {
            is ContentTimeEdit.Point -> ContentTimeAdapter().write(
                writer,
                ContentTime.Point(contentTime.timestamp, contentTime.fuzzLevel),
            )

            is ContentTimeEdit.Range -> ContentTimeAdapter().write(
                writer,
                ContentTime.Range(contentTime.startTime, contentTime.endTime),
            )
        }
        // A null value leaves the field out rather than writing JSON null.
        value.resolutionRatio?.let { writer.name("resolutionRatio").value(it) }
        writer.endObject()
    }

    override fun read(reader: JsonReader): ContentTimeRequest = error("Outgoing request only")
}
