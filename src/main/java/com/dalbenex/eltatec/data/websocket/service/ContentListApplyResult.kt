package com.dalbenex.eltatec.data.websocket.service

/**
 * What [UnifiedContentStore.applyResponse] did with a content-list response. Names starting with
 * REJECTED leave the lists unchanged.
 */
enum class ContentListApplyResult {
    APPLIED_REPLACE,
    APPLIED_APPEND,
    APPLIED_UNCHANGED,
    REJECTED_FAILED,
    REJECTED_SNAPSHOT_REQUEST_ID,
    REJECTED_MISSING_REQUEST_ID,
    REJECTED_UNKNOWN_REQUEST,
    REJECTED_CONTEXT_MISMATCH,
    REJECTED_STALE_REQUEST,
    REJECTED_INVALID_VIEWPORT_RESULT,
}
