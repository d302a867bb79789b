package com.dalbenex.eltatec.data.websocket.service

/**
 * How a content-list response lands in its list: REPLACE starts the list anew, APPEND adds the next page.
 */
enum class ContentPageMode {
    REPLACE,
    APPEND,
}
