package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 设置/更新对联系人的手动亲密度 / SetManualIntimacyRequest
 */
data class SetManualIntimacyRequest(
    val contactUserCode: String, // 目标联系人用户编码（必填）
    val score: Double // 亲密度分值（必填）
) : Serializable
