/*
 * Sets a graphics layer's alpha to the product of two numeric states, both read again at each
 * call.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class AlphaLayerUpdater(
    private val type: Int,
    private val value: State<Number>,
    private val alpha: State<Number>
) : Function1<Any?, Any?> {

    override fun invoke(scope: Any?): Any? {
        when (type) {
            // A value of 0.5 and an alpha of 0.8 give a layer alpha of 0.4.
            0 -> (scope as GraphicsLayerScope).alpha = this.value.value.toFloat() * this.alpha.value.toFloat()
            else -> (scope as GraphicsLayerScope).alpha = this.value.value.toFloat() * this.alpha.value.toFloat()
        }
        return Unit
    }
}
