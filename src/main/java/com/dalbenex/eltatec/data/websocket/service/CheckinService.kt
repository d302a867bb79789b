/*
 * Defines check-in operations: submitting a code, querying a planet's content, sending a location
 * and listing drafts. The submit and location calls return a Boolean, and the other two return
 * nothing.
 */
package com.dalbenex.eltatec.data.websocket.service

interface CheckinService {
    /**
     * 提交签到码
     */
    fun submitCheckinCode(checkinCode: String): Boolean
    
    /**
     * 查询星球内容
     */
    fun queryPlanetContent(planetCode: String, tag: String?)
    
    /**
     * 发送签到位置
     */
    fun sendContentLocation(cell: String, note: String?): Boolean

    
    /**
     * 获取用户草稿签到列表
     */
    fun getUserDraftCheckinList()
}
