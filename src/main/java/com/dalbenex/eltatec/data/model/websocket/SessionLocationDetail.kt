package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 单个位置点详细信息
 * 包含：经纬度、坐标系类型、位置创建时间
 */
data class SessionLocationDetail(
    val lat: Double = 0.0,                // 纬度
    val lng: Double = 0.0,                // 经度
    val coordSystem: String = "",         // 坐标系类型
    val createTime: String = ""           // 位置创建时间
) : Serializable
