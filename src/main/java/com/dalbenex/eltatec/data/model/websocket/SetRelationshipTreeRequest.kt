package com.dalbenex.eltatec.data.model.websocket

/** 设置关系树请求 */
data class SetRelationshipTreeRequest(
    /** 目标联系人user_code（必填） */
    val contactUserCode: String,
    /** 树种 */
    val treeSpecies: String? = null,
    /** 倾斜度 */
    val treeLean: Double? = null
)
