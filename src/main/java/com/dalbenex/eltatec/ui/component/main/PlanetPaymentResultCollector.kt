/*
 * Reacts to WeChat Pay results only while an experience purchase is paying: error code -2 cancels
 * the purchase, any other code calls failExperiencePurchase.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.utils.pay.WechatPayResult
import kotlinx.coroutines.flow.FlowCollector

internal class PlanetPaymentResultCollector(
    private val model: PlanetViewModel
) : FlowCollector<WechatPayResult> {
    override suspend fun emit(value: WechatPayResult) {
        // Results arriving in any other phase change nothing.
        if (model.experiencePurchasePhase == ExperiencePurchasePhase.PAYING) {
            // -2: the user cancelled the payment
            if (value.errCode == -2) {
                model.cancelExperiencePurchase()
                // Both message fields are cleared so no earlier failure text stays attached.
                model.experiencePurchasePhase = ExperiencePurchasePhase.CANCELLED
                model.experiencePurchaseFailReason = null
                model.experiencePurchaseServerMessage = null
            } else {
                model.failExperiencePurchase()
            }
        }
    }
}
