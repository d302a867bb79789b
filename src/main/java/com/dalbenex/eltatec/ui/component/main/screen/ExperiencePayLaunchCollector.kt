/*
 * Receives launch commands from a flow and starts the matching payment SDK, but only for the
 * wechat and alipay store providers; other providers are ignored. Each stage re-checks
 * viewModel.isActiveLaunchCommand, so a command that stops being active partway through leaves the
 * view model untouched. The WeChat path builds a PayReq from payParams and reports a failure
 * reason unless the request was sent. The Alipay path runs payOrder in coroutineScope; if the
 * command is still active and the phase is PAYING, it either marks the purchase cancelled or
 * confirms the payment.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.app.Activity
import android.content.Context
import com.google.gson.JsonObject
import com.dalbenex.eltatec.ui.component.main.ExperienceLaunchCommand
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchaseFailReason
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.clearExperiencePendingPayment
import com.dalbenex.eltatec.ui.component.main.confirmExperiencePayment
import com.dalbenex.eltatec.ui.component.main.failExperiencePurchase
import com.dalbenex.eltatec.ui.component.main.isActiveLaunchCommand
import com.dalbenex.eltatec.utils.pay.AlipayManager
import com.dalbenex.eltatec.utils.pay.AlipayResult
import com.dalbenex.eltatec.utils.pay.WechatLaunchResult
import com.dalbenex.eltatec.utils.pay.WechatPayManager
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ExperiencePayLaunchCollector(
    private val viewModel: PlanetViewModel,
    private val context: Context,
    private val currentActivity: Activity?,
    private val coroutineScope: CoroutineScope
) : FlowCollector<ExperienceLaunchCommand> {
    override suspend fun emit(value: ExperienceLaunchCommand) {
        val command = value
        // Stale commands are dropped before any SDK work starts.
        if (!viewModel.isActiveLaunchCommand(command)) {
            return
        }
        val storeProvider: String = command.storeProvider
        if (storeProvider == "wechat") {
            val jsonObject: JsonObject = command.payParams
            var optString: String = with(WechatPayManager) { jsonObject.getJsonString("appId") }
            if (optString.isBlank()) {
                optString = "YOUR_WECHAT_APP_ID"
            }
            val launchResult: WechatLaunchResult = if (optString.isBlank()) {
                WechatLaunchResult.NOT_CONFIGURED
            } else {
                // Reuse the registered API unless it was registered for another app id
                val wxapi: IWXAPI = synchronized(WechatPayManager) {
                    val current = WechatPayManager.api
                    if (current != null && WechatPayManager.appId == optString) {
                        current
                    } else {
                        WXAPIFactory.createWXAPI(context.applicationContext, optString, true).also { created ->
                            created.registerApp(optString)
                            WechatPayManager.api = created
                            WechatPayManager.appId = optString
                        }
                    }
                }
                // If the WeChat app is not installed, no request is sent and the purchase fails
                // with NOT_INSTALLED.
                if (!wxapi.isWXAppInstalled()) {
                    WechatLaunchResult.NOT_INSTALLED
                } else {
                    val payReq = PayReq()
                    payReq.appId = optString
                    payReq.partnerId = with(WechatPayManager) { jsonObject.getJsonString("partnerId") }
                    payReq.prepayId = with(WechatPayManager) { jsonObject.getJsonString("prepayId") }
                    val packageValue: String = with(WechatPayManager) { jsonObject.getJsonString("package") }
                    // An empty or blank package field falls back to Sign=WXPay.
                    payReq.packageValue = if (packageValue.isBlank()) "Sign=WXPay" else packageValue
                    payReq.nonceStr = with(WechatPayManager) { jsonObject.getJsonString("nonceStr") }
                    payReq.timeStamp = with(WechatPayManager) { jsonObject.getJsonString("timeStamp") }
                    payReq.sign = with(WechatPayManager) { jsonObject.getJsonString("sign") }
                    // sendReq only reports whether the request was handed off. A LAUNCHED result
                    // makes no view model change in this method.
                    val sent: Boolean = wxapi.sendReq(payReq)
                    if (sent) WechatLaunchResult.LAUNCHED else WechatLaunchResult.LAUNCH_FAILED
                }
            }
            // The outcome is applied only if the command is still active after the SDK call, so a
            // newer command's purchase state is not overwritten.
            if (viewModel.isActiveLaunchCommand(command)) {
                when (launchResult) {
                    WechatLaunchResult.LAUNCHED -> Unit
                    WechatLaunchResult.NOT_INSTALLED -> viewModel.failExperiencePurchase(
                        ExperiencePurchaseFailReason.NOT_INSTALLED,
                        null
                    )

                    WechatLaunchResult.NOT_CONFIGURED -> viewModel.failExperiencePurchase(
                        ExperiencePurchaseFailReason.NOT_CONFIGURED,
                        null
                    )

                    WechatLaunchResult.LAUNCH_FAILED -> viewModel.failExperiencePurchase(
                        ExperiencePurchaseFailReason.LAUNCH_FAILED,
                        null
                    )
                }
            }
            return
        }
        if (storeProvider != "alipay") {
            return
        }
        // A missing or JSON-null orderInfo becomes an empty string instead of throwing.
        val orderInfo: String = command.payParams.get("orderInfo")?.let {
            if (it.isJsonNull) null else it
        }?.asString ?: ""
        // With no current activity, the Alipay flow is skipped and no failure is reported.
        val activity = currentActivity ?: return
        // payOrder runs inside this launched coroutine, so emit returns without waiting for the
        // payment result.
        coroutineScope.launch {
            // The command can be replaced between emit and the coroutine starting, so activity is
            // checked again before paying.
            if (!viewModel.isActiveLaunchCommand(command)) {
                return@launch
            }
            val result: AlipayResult = AlipayManager.payOrder(activity, orderInfo)
            // The phase check ignores a result that arrives after the purchase has already left
            // PAYING.
            if (viewModel.isActiveLaunchCommand(command) &&
                viewModel.experiencePurchasePhase == ExperiencePurchasePhase.PAYING
            ) {
                // "6001" is the status for a payment the user cancelled
                if (result.resultStatus == "6001") {
                    // Cancellation clears the pending payment and resets the failure reason and
                    // server message, so no earlier error stays shown.
                    viewModel.clearExperiencePendingPayment()
                    viewModel.experiencePurchasePhase = ExperiencePurchasePhase.CANCELLED
                    viewModel.experiencePurchaseFailReason = null
                    viewModel.experiencePurchaseServerMessage = null
                } else {
                    // Any status other than 6001 goes to confirmExperiencePayment rather than
                    // being treated as a failure here.
                    viewModel.confirmExperiencePayment()
                }
            }
        }
    }
}
