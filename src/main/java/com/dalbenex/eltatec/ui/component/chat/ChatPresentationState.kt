package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import java.io.Serializable

/**
 * Holds Compose state objects, so writes to the maps and the disable flags are observed by
 * readers; a Java-serialized copy keeps whatever state these hold.
 */
data class ChatPresentationState(
    val type: Int = -1,
    val contactUser: User = User(),
    val group: UserGroupResponse? = null,
    var userOnlineState: MutableMap<String, String?> = mutableStateMapOf(),
    var userVolumeState: MutableMap<String, Int?> = mutableStateMapOf(),
    var parentGroup: UserGroupResponse? = null,
    var subgroupsAndBrotherGroup: List<UserGroupResponse?> = emptyList(),
    var isDisableAudio: MutableState<Int?> = mutableStateOf(0),
    var isDisableVideo: MutableState<Int?> = mutableStateOf(0),
    var isDisableNotification: MutableState<Int?> = mutableStateOf(0)
) : Serializable
