package com.dalbenex.eltatec.ui.component.chat

/**
 * Collects call media used with a direct-chat partner until they can be reported.
 */
class ChatCallIntimacyState {
    /**
     * A linked set keeps first-use order and holds each media kind once, however often it is used.
     */
    val mediaActions = linkedSetOf<ChatCallMedia>()

    var target: String? = null
    var partnerCode: String? = null
    var reportable = false
    var active = false

    // Type 0 is a direct conversation; every other type counts as a group.
    fun updateTarget(conversationType: Int, peerCode: String?) {
        // Type 0 with peer " ab " gives target "direct:ab". A null or blank peer falls back to
        // "group".
        val normalizedPeer = peerCode?.trim().orEmpty()
        val nextTarget = if (
            conversationType == 0 && normalizedPeer.isNotEmpty()
        ) {
            "direct:$normalizedPeer"
        } else {
            "group"
        }
        // Staying on the same target keeps the collected actions and the reportable flag.
        if (target == nextTarget) return
        target = nextTarget
        partnerCode = if (
            conversationType == 0 && normalizedPeer.isNotEmpty()
        ) {
            normalizedPeer
        } else {
            null
        }
        // A new target drops unreported actions and must be marked reportable again.
        reportable = false
        mediaActions.clear()
    }

    fun drainReports(enabled: Boolean): List<ChatCallIntimacyReport> {
        val peer = partnerCode
        // Actions stay queued while disabled or not reportable. They are cleared only after a
        // successful drain.
        if (!enabled || !reportable || peer == null) return emptyList()
        return mediaActions.map { ChatCallIntimacyReport(peer, it.action) }.also {
            mediaActions.clear()
        }
    }
}
