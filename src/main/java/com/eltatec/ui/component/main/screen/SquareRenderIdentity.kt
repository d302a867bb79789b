/*
 * Bundles a post's code, status, layout, text, nickname, time and h3Cell into one value compared
 * by data-class equality.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.ContentTime

internal data class SquareRenderIdentity(
    val code: String, val status: Int, val layout: DynamicLayout?, val text: String?,
    val nickname: String, val contentTime: ContentTime?, val h3Cell: String
)
