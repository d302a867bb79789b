package com.dalbenex.eltatec.data.model.websocket

import com.google.gson.JsonObject

// ─────────────────────────────────────────────────────────────────────────────
// Game route playback
// ─────────────────────────────────────────────────────────────────────────────

/** The string value under [key] when it is a JSON primitive, else "". */
private fun JsonObject.playbackText(key: String): String =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

/** True when the text under [key] is "true", ignoring case. */
private fun JsonObject.playbackFlag(key: String): Boolean =
    playbackText(key).equals("true", ignoreCase = true)

/**
 * The array under [key], as JSON objects. Non-object elements are skipped,
 * and a missing or non-array value gives an empty list.
 */
private fun JsonObject.objects(key: String): List<JsonObject> {
    val array = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()
    return array.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
}

/**
 * Decode one playback response: `ok`, `reason` and, when present, the
 * `detail` object with its players and points.
 */
fun decodeGamePlayback(json: JsonObject): GamePlaybackResponse {
    // `as?` leaves detail null when `detail` is absent or not an object, including JSON null.
    val detailObj = (json["detail"] as? JsonObject)
    // Missing or unparsable numbers become NaN for lat and lng and -1 for teamVersion. An empty
    // coordSystem falls back to WGS84.
    val detail = detailObj?.let { d ->
        GamePlaybackDetail(
            sessionId = d.playbackText("sessionId"),
            gameId = d.playbackText("gameId"),
            eventCode = d.playbackText("eventCode"),
            title = d.playbackText("title"),
            source = d.playbackText("source"),
            coordSystem = d.playbackText("coordSystem").ifEmpty { "WGS84" },
            complete = d.playbackFlag("complete"),
            players = d.objects("players").map { p ->
                GamePlaybackPlayer(
                    userCode = p.playbackText("userCode"),
                    nickname = p.playbackText("nickname"),
                    avatarImageUrl = p.playbackText("avatarImageUrl"),
                )
            },
            points = d.objects("points").map { pt ->
                GamePlaybackPoint(
                    locationId = pt.playbackText("locationId"),
                    userCode = pt.playbackText("userCode"),
                    lat = pt.playbackText("lat").toDoubleOrNull() ?: Double.NaN,
                    lng = pt.playbackText("lng").toDoubleOrNull() ?: Double.NaN,
                    time = pt.playbackText("time"),
                    segmentId = pt.playbackText("segmentId"),
                    teamVersion = pt.playbackText("teamVersion").toLongOrNull() ?: -1L,
                    breakBefore = pt.playbackFlag("breakBefore"),
                )
            },
            nextCursor = d.playbackText("nextCursor"),
        )
    }
    // ok is true only when the text is "true" in any case. A JSON boolean true also passes, since
    // its string form is "true".
    return GamePlaybackResponse(
        ok = json.playbackFlag("ok"),
        reason = json.playbackText("reason"),
        detail = detail,
    )
}

/**
 * One-line summary of a loaded playback: session identity, the completeness
 * flag, and per player the raw point count, undated points (null instant),
 * distinct server segments and team versions, the time span and the longest
 * gap between dated points.
 */
fun GamePlaybackDetail.logSummary(currentUserCode: String?): String {
    // Sorting by userCode keeps the per-user parts in a stable order from one call to the next.
    val byUser = points.groupBy { it.userCode }.toSortedMap()
    val perUser = byUser.map { (userCode, userPoints) ->
        val instants = userPoints.mapNotNull { it.getInstant() }.sorted()
        // Longest gap between consecutive dated points, in seconds.
        val maxGapS = instants.zipWithNext().maxOfOrNull { (a, b) -> b.epochSecond - a.epochSecond } ?: 0L
        // Span runs from the earliest to the latest dated point, e.g. instants at 10 s and 70 s
        // give 60.
        val spanS = if (instants.isEmpty()) 0L else instants.last().epochSecond - instants.first().epochSecond
        // Other users show only the last four characters of their code. A shorter code shows in
        // full.
        val label = if (userCode == currentUserCode) "me" else userCode.takeLast(4)
        val rawCount = userPoints.size
        val dated = instants.size
        // Points with a null instant count as undated and are left out of both span and gap.
        val undated = rawCount - dated
        // These count distinct segment ids and team versions, not points.
        val serverSegs = userPoints.map { it.segmentId }.toSet().size
        val teams = userPoints.map { it.teamVersion }.toSet().size
        "$label: raw=$rawCount undated=$undated serverSegments=$serverSegs teams=$teams spanS=$spanS longestGapS=$maxGapS"
    }
    return "loaded $sessionId source=$source complete=$complete coord=$coordSystem points=${points.size} | " +
        perUser.joinToString(" | ")
}
