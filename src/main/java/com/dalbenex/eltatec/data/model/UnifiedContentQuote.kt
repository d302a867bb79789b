/*
 * Quoted content snapshot with required code, body type, creation time and contentUserCode, while
 * text, h3Cell, h3DisplayCell and nickname may be null.
 */
package com.dalbenex.eltatec.data.model

data class UnifiedContentQuote(
    val contentCode: String,
    val bodyType: String,
    val textContent: String? = null,
    val h3Cell: String? = null,
    val h3DisplayCell: String? = null,
    val createTime: String,
    val contentUserCode: String,
    val nickname: String? = null
)
