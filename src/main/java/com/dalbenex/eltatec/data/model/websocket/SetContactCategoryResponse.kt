package com.dalbenex.eltatec.data.model.websocket

// 设置联系人分类 - 响应结果
data class SetContactCategoryResponse(
    val success: Boolean = false,          // 是否成功
    val message: String? = null,           // 操作结果描述
    val userCode: String? = null,          // 联系人用户编码
    val contactCategory: String? = null    // 分类
)
