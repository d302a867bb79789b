/*
 * Converts ContentTime to and from a JSON object tagged by a type field. Reading parses one whole
 * JSON value and validates it, and yields null for an unknown type or any invalid field instead of
 * throwing. Writing emits the same field names that reading expects.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class ContentTimeAdapter : TypeAdapter<ContentTime>() {

    /**
     * Throws when the field is absent, not a number, fractional, too large for Long, or outside
     * the accepted range; read catches all of these.
     */
    private fun JsonObject.readSeconds(name: String): Long {
        val primitive = get(name).asJsonPrimitive
        require(primitive.isNumber)
        return primitive.asBigDecimal.longValueExact().also {
            // 仅接受 0001-01-01 至 9999-12-31（UTC）之间的秒数
            require(it in -62_135_596_800L until 253_402_300_800L)
        }
    }

    override fun read(reader: JsonReader): ContentTime? {
        // The whole value is consumed before validation, so a rejected object still leaves the
        // reader positioned after it.
        val json = JsonParser.parseReader(reader)
        return runCatching {
            val root = json.asJsonObject
            when (root.get("type")?.asString) {
                "point" -> ContentTime.Point(
                    timestamp = root.readSeconds("timestamp"),
                    fuzzLevel = runCatching {
                        // An invalid fuzzLevel becomes null without rejecting the Point: 7 fails
                        // the range check and 2.5 fails intValueExact, so both give null.
                        root.get("fuzzLevel").asJsonPrimitive
                            .let { primitive ->
                                require(primitive.isNumber)
                                primitive.asBigDecimal.intValueExact()
                            }
                            .takeIf { it in 1..6 }
                    }.getOrNull(),
                )

                "range" -> {
                    val startTime = root.readSeconds("startTime")
                    val endTime = root.readSeconds("endTime")
                    // Equal start and end pass here, while ContentTimeRequest requires endTime to
                    // be strictly after startTime.
                    require(endTime >= startTime)
                    ContentTime.Range(startTime, endTime)
                }

                else -> null
            }
        }.getOrNull()
    }

    override fun write(writer: JsonWriter, value: ContentTime?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        when (value) {
            is ContentTime.Point -> {
                writer.name("type").value("point")
                writer.name("timestamp").value(value.timestamp)
                value.fuzzLevel?.let { writer.name("fuzzLevel").value(it) }
            }

            is ContentTime.Range -> {
                writer.name("type").value("range")
                writer.name("startTime").value(value.startTime)
                writer.name("endTime").value(value.endTime)
            }
        }
        writer.endObject()
    }
}
