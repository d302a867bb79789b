/*
 * Serializable result pairing a required code with users and groups lists, both defaulting to
 * empty.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.User

import java.io.Serializable

data class SearchContactListResponse(
    val code: String,
    val users: List<User> = emptyList(),
    val groups: List<UserGroupResponse> = emptyList()
): Serializable
