package com.dalbenex.eltatec.data.websocket.service

/**
 * 广场打包批次。
 *
 * @param id 批次 id
 * @param codes 本批 content_code 列表
 * @param gridRatio 本批网格比例
 */
data class SquarePackingBatch(
    val id: Long,
    val codes: List<String>,
    val gridRatio: List<Int>,
)
