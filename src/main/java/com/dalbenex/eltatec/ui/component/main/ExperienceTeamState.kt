/*
 * Holds the latest GameSession per id for one team and decides whether an incoming update replaces
 * it. Before hasSnapshot, ids come from expectedSessionIds or allowFromSnapshot; after it, only
 * stored ids may change. stale blocks every update, and an accepted update clears its id from
 * removedSessionIds.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.GameSession

class ExperienceTeamState {
    var expectedSessionIds: Set<String>? = null
    var hasSnapshot: Boolean = false
    var stale: Boolean = false
    var sessions: Map<String, GameSession> = emptyMap()
    val removedSessionIds: MutableSet<String> = mutableSetOf()

    fun durableVersion(sessionId: String): Long? = sessions[sessionId]?.teamVersion

    fun applyUpdate(session: GameSession, allowFromSnapshot: Boolean): Boolean {
        if (hasSnapshot) {
            val current = sessions[session.sessionId]
            // After the snapshot, unknown ids are refused, and a stored version 3 rejects an
            // incoming 2.
            if (stale || current == null || session.teamVersion < current.teamVersion) return false
            // An update is only accepted when it is not older than the stored one.
            val newerUpdate = session.updateTime.isBlank() ||
                current.updateTime.isBlank() ||
                session.updateTime >= current.updateTime
            // updateTime values compare as strings, and a blank one on either side lets the update
            // through.
            if (!newerUpdate) return false
            // An equal teamVersion is kept only if isSameSession agrees, so a changed peerUserCode
            // or a removed mark rejects it.
            if (
                session.teamVersion == current.teamVersion &&
                !isSameSession(session)
            ) return false
        } else {
            if (stale) return false
            val expected = expectedSessionIds.orEmpty().contains(session.sessionId)
            if (!expected && !allowFromSnapshot) return false
            val current = sessions[session.sessionId]
            // Before the snapshot, an equal version replaces the stored one unless the id is
            // marked removed.
            if (current != null && current.teamVersion > session.teamVersion) return false
            if (
                session.sessionId in removedSessionIds &&
                current != null &&
                current.teamVersion == session.teamVersion
            ) return false
        }
        sessions = sessions + (session.sessionId to session)
        removedSessionIds.remove(session.sessionId)
        return true
    }

    /**
     * A session that is not stored counts as the same only before the snapshot.
     */
    fun isSameSession(session: GameSession): Boolean {
        if (stale || session.sessionId in removedSessionIds) return false
        val current = sessions[session.sessionId]
        if (hasSnapshot && current == null) return false
        return current == null ||
            current.teamVersion == session.teamVersion &&
            current.peerUserCode == session.peerUserCode
    }

    /**
     * Flags, without deleting, each stored session with a peer whose bindingId differs from the
     * given one.
     */
    fun markUnboundSessions(bindingId: String) {
        val changed = sessions.values.filter {
            it.peerUserCode.isNotBlank() && it.bindingId != bindingId
        }
        changed.forEach { removedSessionIds += it.sessionId }
    }
}
