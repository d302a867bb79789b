package com.dalbenex.eltatec.utils.pay

/**
 * 支付宝支付结果模型
 */
data class AlipayResult(
    val resultStatus: String,
    val result: String,
    val memo: String
)
