/*
 * Runs an Alipay payment for a signed order string and turns the SDK's result map into an
 * AlipayResult, logging the status and memo.
 */
package com.dalbenex.eltatec.utils.pay

import android.app.Activity

import com.alipay.sdk.app.PayTask
import com.dalbenex.eltatec.utils.LogUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 支付宝支付管理器
 */
object AlipayManager {
    /**
     * 调起支付宝支付
     * @param activity 用于调用Pay SDK的Activity
     * @param orderInfo 服务端返回的签名过的订单信息
     * @return 支付结果
     */
    suspend fun payOrder(activity: Activity, orderInfo: String): AlipayResult = withContext(Dispatchers.IO) {
        val alipay = PayTask(activity)
        // payV2 blocks until the payment flow ends, which is why the call runs on Dispatchers.IO
        // rather than on the caller's thread.
        val result = alipay.payV2(orderInfo, true)
        // Absent keys become empty strings, so callers can compare resultStatus without null
        // checks.
        val alipayResult = AlipayResult(
            resultStatus = result["resultStatus"] ?: "",
            result = result["result"] ?: "",
            memo = result["memo"] ?: ""
        )
        LogUtil.d("AlipayManager", "支付结果：status=${alipayResult.resultStatus}, memo=${alipayResult.memo}")
        alipayResult
    }

}
