/*
 * Implements contact operations by building request payloads and handing them to the application's
 * shared WebSocket client; it keeps no state of its own. The two group updates wrap their request
 * in an Event and send its payload and type with true as the third argument. The message send
 * passes false instead, and the online check goes through the client's sendMessage. Only
 * isUserOnline returns the client's result; the other methods discard it.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.GroupRoleUpdateRequest
import com.dalbenex.eltatec.data.model.websocket.SendMessageStruct
import com.dalbenex.eltatec.data.model.websocket.UpdateGroupUserStatusRequest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ContactServiceImpl @Inject constructor() : ContactService {
    
    override fun updateGroupUserStatus(request: UpdateGroupUserStatusRequest) {
        val webSocketClient = EltaTecApplication.webSocketClient
        val event = Event("update_group_user_status", request)
        webSocketClient.sendEvent(event.payload, event.type, true)
    }
    
    /**
     * Always sends the fixed text "roger" with type 5 and mediaType 0, whatever the user.
     */
    override fun sendMessage(userCode: String) {
        val sendMessageStruct = SendMessageStruct(
            targetCode = userCode,
            type = 5,
            mediaType = 0,
            content = "roger"
        )
        EltaTecApplication.webSocketClient.sendEvent(sendMessageStruct, "send_message", false)
    }
    
    override fun isUserOnline(userCode: String): Boolean {
        // Builds the same type-5, mediaType-0 struct as sendMessage but with empty content, and
        // returns the Boolean that the client's sendMessage gives for it with a null second
        // argument.
        val sn = SendMessageStruct(
            targetCode = userCode,
            type = 5,
            mediaType = 0,
            content = ""
        )
        return EltaTecApplication.webSocketClient.sendMessage(sn, null)
    }
    
    override fun updateGroupRole(groupId: String, role: String) {
        val webSocketClient = EltaTecApplication.webSocketClient
        // groupId is sent as the groupCode field of the request.
        val event = Event(
            "group_role_update",
            GroupRoleUpdateRequest(
                groupCode = groupId,
                role = role
            )
        )
        webSocketClient.sendEvent(event.payload, event.type, true)
    }
    
    override fun getUserGroup() {
        // Delegates entirely to the client and returns nothing to the caller.
        EltaTecApplication.webSocketClient.getUserGroup()
    }
}
