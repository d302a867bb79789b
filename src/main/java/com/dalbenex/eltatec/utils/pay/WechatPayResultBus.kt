/*
 * Carries WeChat Pay results from where they arrive to any collectors as a hot flow.
 */
package com.dalbenex.eltatec.utils.pay

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 微信支付结果回调分发总线
 */
object WechatPayResultBus {
    /**
     * With no replay, results emitted while nobody collects are lost; the extra buffer of 8 lets
     * tryEmit succeed while slow collectors catch up.
     */
    val _results = MutableSharedFlow<WechatPayResult>(extraBufferCapacity = 8)
    val results: SharedFlow<WechatPayResult> = _results.asSharedFlow()
}
