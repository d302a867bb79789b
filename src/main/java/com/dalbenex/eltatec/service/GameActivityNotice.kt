/*
 * Holds a game session notice and gives it value semantics: equals compares all five fields, and
 * hashCode mixes the same five, so equal notices hash alike.
 */
package com.dalbenex.eltatec.service

class GameActivityNotice(
        val sessionId: String,
        val chapter: Int,
        val title: String,
        val locationDenied: Boolean,
        val status: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GameActivityNotice) return false
        return sessionId == other.sessionId &&
                title == other.title &&
                status == other.status &&
                chapter == other.chapter &&
                locationDenied == other.locationDenied
    }

    /**
     * The fields are mixed with multiplier 31 in the order sessionId, title, status, chapter,
     * locationDenied. Any field added to equals must also be added here.
     */
    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        result = result * 31 + title.hashCode()
        result = result * 31 + status.hashCode()
        result = result * 31 + chapter
        result = result * 31 + locationDenied.hashCode()
        return result
    }

    override fun toString(): String =
        "GameActivityNotice(sessionId=$sessionId, title=$title, status=$status, " +
                "chapter=$chapter, locationDenied=$locationDenied)"
}
