/*
 * Declares contact and group operations: updating a group user's status or role, messaging a user,
 * checking whether a user is online with a Boolean result, and fetching the user's groups.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.UpdateGroupUserStatusRequest

interface ContactService {
    /**
     * 更新群组用户状态
     */
    fun updateGroupUserStatus(request: UpdateGroupUserStatusRequest)
    
    /**
     * 发送消息
     */
    fun sendMessage(userCode: String)
    
    fun isUserOnline(userCode: String): Boolean
    
    /**
     * 群组角色更新
     */
    fun updateGroupRole(groupId: String, role: String)

    fun getUserGroup()
}
