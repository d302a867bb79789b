/*
 * Serializable notice with an optional title and items, plus a view without empty items.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

// 游戏玩法公告数据结构
data class GamePlayNotice(
    val title: String? = null,
    val items: List<GamePlayNoticeItem>? = null
) : Serializable {

    /**
     * Rebuilt on every read; null items gives an empty list, and an item survives if either its
     * title or body is not blank.
     */
    val visibleItems: List<GamePlayNoticeItem> get() {
        return items.orEmpty().filter { !(it.title.isBlank() && it.body.isBlank()) }
    }
}
