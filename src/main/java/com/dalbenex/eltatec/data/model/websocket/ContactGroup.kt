package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.User

/**
 * 一组联系人（含本组内各条 [User]）。
 */
data class ContactGroup(
    val category: String? = null,
    val items: List<User>? = null,
)
