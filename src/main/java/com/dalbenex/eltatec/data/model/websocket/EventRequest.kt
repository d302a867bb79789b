package com.dalbenex.eltatec.data.model.websocket

/**
 * 活动类请求
 *
 */
data class EventRequest(
    /**
     * 活动码
     */
    val eventCode: String,
    /**
     * 活动内容
     */
    val eventContent: String = "",
    /**
     * 活动时间
     */
    val eventTime: String = "",
    /**
     * 活动时长
     */
    val eventDuration: Int = 0,
    /**
     * 纬度
     */
    val latitude: String = "",
    /**
     * 经度
     */
    val longitude: String = "",
    /**
     * 开始时间
     */
    val startTime: String = "",
    /**
     * 查询活动数目
     */
    val count: Int = 0,
    /**
     * 页数
     */
    val page: Int = 0,
    /**
     * 内容查询视口裁切点
     */
    val viewportPoints: ContentViewportPoints? = null
) : java.io.Serializable
