package com.dalbenex.eltatec.utils.pay

/**
 * 微信支付结果模型
 */
data class WechatPayResult(
    val errCode: Int,
    val errStr: String?
)
