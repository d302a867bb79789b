package com.dalbenex.eltatec.data.model.websocket

/**
 * 联系人分组 category 常量（与 [ContactGroup.category] 比较用）。
 */
object ContactCategory {
    /**
     * Exact, case-sensitive matches; other categories count as ordinary visible groups.
     */
    const val Circle = "circle"
    const val Robot = "robot"
    const val Blocklist = "blocklist"
}
