/*
 * Copies one numeric state into a graphics layer property, reading it at each call: code 0 sets
 * rotationZ in degrees, any other code sets alpha.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class GraphicsLayerUpdater(
    private val state: Int,
    private val value: State<Number>
) : Function1<Any?, Any?> {

    override fun invoke(scope: Any?): Any? {
        when (this.state) {
            0 -> (scope as GraphicsLayerScope).rotationZ = this.value.value.toFloat()
            else -> (scope as GraphicsLayerScope).alpha = this.value.value.toFloat()
        }
        return Unit
    }
}
