/*
 * Forwards a channel code to onChannelSearch and then to the model's setSquareChannelCodeWs, in
 * that order, and every kind value runs the same two calls.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

class SquareChannelCodeLambda(
    val onChannelSearch: (String) -> Unit,
    val model: MainViewModel,
    val kind: Int,
) : (String) -> Unit {
    override fun invoke(code: String) {
        when (kind) {
            0 -> {
                onChannelSearch.invoke(code)
                model.setSquareChannelCodeWs(code)
            }
            else -> {
                onChannelSearch.invoke(code)
                model.setSquareChannelCodeWs(code)
            }
        }
    }
}
