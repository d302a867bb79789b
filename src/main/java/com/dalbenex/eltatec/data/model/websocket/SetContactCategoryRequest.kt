package com.dalbenex.eltatec.data.model.websocket

// 设置联系人分类 / SetContactCategoryRequest
data class SetContactCategoryRequest(
    val userCode: String, // 联系人用户编码（必填）
    val contactCategory: String // 分类（必填）
)
