package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 亲密度变更通知请求
 */
data class NotifyIntimacyChangeRequest(
    val contactUserCode: String,  // 联系人（对方）的用户编码
    val action: String
) : Serializable
