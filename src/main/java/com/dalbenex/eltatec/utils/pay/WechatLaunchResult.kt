package com.dalbenex.eltatec.utils.pay

/**
 * 微信支付拉起结果: whether the payment request reached WeChat (LAUNCHED), or why it could not be
 * sent.
 */
enum class WechatLaunchResult {
    LAUNCHED,
    NOT_INSTALLED,
    NOT_CONFIGURED,
    LAUNCH_FAILED,
}
