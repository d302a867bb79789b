package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.GameShopDetailRequest

interface ExperienceService {

    /**
     * 检查是否有用户体验记录
     * @param placeId POI ID
     * @param experienceType 体验类型
     * @return 当前用户是否已填写该体验
     */
    fun hasExperience(placeId: String, experienceType: String? = null): Boolean

    /**
     * 检查是否需要引导用户填写用户体验
     * @param placeId POI ID
     * @param experienceType 体验类型
     * @return 是否需要引导填写
     */
    fun isExperienceValid(placeId: String, experienceType: String? = null): Boolean

    /**
     * 添加用户体验记录
     * @param placeId POI ID
     * @param timestamp 体验时间戳 (可选)
     */
    fun addExperience(placeId: String, timestamp: Long? = null)

    /**
     * Unlike addExperience, timestamp has no default, so callers must pass null explicitly.
     */
    fun updateExperience(placeId: String, timestamp: Long?)

    /**
     * This timestamp is a String, while other methods take Long.
     */
    fun submitExperience(
        placeId: String,
        experienceType: String,
        content: String,
        timestamp: String
    ): Boolean

    /**
     * 提交游戏店铺详情
     */
    fun saveGameShopDetail(request: GameShopDetailRequest): Boolean

    /**
     * 记录游戏店访问历史
     * @param placeId 店铺POI ID
     * @param visitTime 访问时间戳
     */
    fun recordVisit(placeId: String, visitTime: Long? = null)

    /**
     * 清除体验记录
     * @param placeId POI ID
     */
    fun clearExperience(placeId: String)

    /**
     * 删除体验记录
     */
    fun removeExperience(placeId: String)

    /**
     * Both arguments may be null.
     */
    fun logExperience(placeId: String?, message: String?)

    /**
     * An empty companion allows extension members on ExperienceService.Companion.
     */
    companion object
}
