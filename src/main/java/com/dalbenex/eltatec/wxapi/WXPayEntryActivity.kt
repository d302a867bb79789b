/*
 * Receives WeChat SDK callback intents and passes them to the shared API held by WechatPayManager,
 * which calls back onReq or onResp on this activity. A pay-type response becomes a WechatPayResult
 * carrying its error code and string, is emitted on WechatPayResultBus, and the activity finishes
 * after any response.
 */
package com.dalbenex.eltatec.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.dalbenex.eltatec.utils.pay.WechatPayManager
import com.dalbenex.eltatec.utils.pay.WechatPayResult
import com.dalbenex.eltatec.utils.pay.WechatPayResultBus
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付回调Activity
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the API is null or does not handle the intent, no callback will arrive, so the
        // activity closes at once.
        if (WechatPayManager.api?.handleIntent(intent, this) != true) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WechatPayManager.api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val result = WechatPayResult(resp.errCode, resp.errStr)
            WechatPayResultBus._results.tryEmit(result)
        }
        finish()
    }
}
