package com.dalbenex.eltatec.data.model.websocket

/** 设置关系树响应 */
data class SetRelationshipTreeResponse(
    /** 是否成功 */
    val success: Boolean = false,
    /** 描述 */
    val message: String? = null,
    /** 目标编码 */
    val contactUserCode: String? = null,
    /** 树种 */
    val treeSpecies: String? = null,
    /** 倾斜度 */
    val treeLean: Double? = null
)
