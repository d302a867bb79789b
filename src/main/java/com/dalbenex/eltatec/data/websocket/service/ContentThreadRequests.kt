/*
 * Tracks the one request in flight and the latest desired one, and decides after each completion
 * what to send next.
 */
package com.dalbenex.eltatec.data.websocket.service

internal class ContentThreadRequests {
    var swapPending = false
    var desired: String? = null
    var inFlight: String? = null

    /**
     * Returns null if nothing is in flight or if requestId names another request; a null requestId
     * matches any. Otherwise it returns (completed id if it was desired, next id). Example:
     * inFlight "a", desired "b" gives (null, "b"); desired "a" gives ("a", null) and clears
     * desired.
     */
    fun claimRequest(requestId: String?): Pair<String?, String?>? {
        val completedRequestId = inFlight ?: return null
        if (requestId != null && requestId != completedRequestId) return null

        inFlight = null
        // A pending swap sends the desired request again, even if it has just completed.
        if (swapPending) {
            swapPending = false
            inFlight = desired
            return null to inFlight
        }

        val completedAtDestination = desired == completedRequestId
        val nextRequestId = desired?.takeIf { it != completedRequestId }
        when {
            nextRequestId != null -> inFlight = nextRequestId
            completedAtDestination -> desired = null
        }
        return completedRequestId.takeIf { completedAtDestination } to nextRequestId
    }
}
