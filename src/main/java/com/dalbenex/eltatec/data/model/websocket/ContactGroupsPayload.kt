package com.dalbenex.eltatec.data.model.websocket

/**
 * 联系人分组数据，只有 [groups]；可交给 [resolveContactGroups] 拆分。
 */
data class ContactGroupsPayload(
    val groups: List<ContactGroup>? = null,
)
