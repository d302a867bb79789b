/*
 * Carries the chat screen's presentation data: the conversation type, the contact user, the group
 * with its parent and related groups, per-user online and volume maps, and three disable flags
 * held as Compose state. Java serialization goes through writeReplace, which swaps in the private
 * Saved snapshot. Saved.readResolve then rebuilds a ChatPresentationState from that snapshot with
 * fresh state holders.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import java.io.Serializable

/**
 * Holds Compose state objects, so writes to the maps and the disable flags are observed by
 * readers. Those are not Serializable, so Java serialization writes plain copies of what they
 * hold and reading builds new state objects from them.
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
) : Serializable {
    /**
     * Copies both maps and the group list into a HashMap and an ArrayList, and unwraps each
     * MutableState to its current value. The stream therefore holds a snapshot taken at write
     * time, and later edits to this object never reach it.
     */
    private fun writeReplace(): Any = Saved(
        type, contactUser, group, HashMap(userOnlineState), HashMap(userVolumeState), parentGroup,
        ArrayList(subgroupsAndBrotherGroup), isDisableAudio.value, isDisableVideo.value, isDisableNotification.value
    )

    /**
     * Lists the constructor's fields in the same order, and readResolve passes them back by
     * position.
     */
    private class Saved(
        val type: Int, val contactUser: User, val group: UserGroupResponse?,
        val userOnlineState: HashMap<String, String?>, val userVolumeState: HashMap<String, Int?>,
        val parentGroup: UserGroupResponse?, val subgroupsAndBrotherGroup: ArrayList<UserGroupResponse?>,
        val isDisableAudio: Int?, val isDisableVideo: Int?, val isDisableNotification: Int?
    ) : Serializable {
        // The list goes back in as the ArrayList it was saved as. The maps and flags get new
        // mutableStateMapOf and mutableStateOf holders, so the restored object can be observed
        // again but shares no state with the one that was written.
        private fun readResolve(): Any = ChatPresentationState(
            type, contactUser, group, mutableStateMapOf<String, String?>().apply { putAll(userOnlineState) },
            mutableStateMapOf<String, Int?>().apply { putAll(userVolumeState) }, parentGroup, subgroupsAndBrotherGroup,
            mutableStateOf(isDisableAudio), mutableStateOf(isDisableVideo), mutableStateOf(isDisableNotification)
        )
    }
}
