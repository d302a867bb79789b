package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/** 上传业务参数 */
data class SmartUploadBusinessParams(
    /** 分辨率档位 */
    val resolutionRatio: String? = null,
    /** 设备内容ID */
    val contentId: String? = null,
    /** 业务自定义标签 */
    val tags: List<String>? = null
) : Serializable
