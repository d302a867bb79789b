/*
 * Holds shared WeChat Pay state: the SDK API handle, the app id and a JSON string helper.
 */
package com.dalbenex.eltatec.utils.pay

import com.google.gson.JsonObject
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * 微信支付管理器
 */
object WechatPayManager {
    /**
     * Volatile so that a handle set on one thread is seen by other threads without locking.
     */
    @Volatile
    var api: IWXAPI? = null

    var appId: String = ""

    /**
     * 从 JsonObject 中安全获取字符串
     */
    fun JsonObject.getJsonString(key: String): String {
        val element = this.get(key)
        // A missing key and a JSON null both read as an empty string.
        return if (element == null || element.isJsonNull) "" else element.asString
    }
}
