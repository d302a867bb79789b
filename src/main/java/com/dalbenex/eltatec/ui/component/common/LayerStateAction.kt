package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/** Layer alpha from a state, or (mode 1) a plain content draw. */
class LayerStateAction(
    private val mode: Int,
    private val source: State<Number>,
) : (Any?) -> Unit {
    /** Content-draw form; [ignored] is not read. */
    constructor(source: State<Number>, ignored: Float) : this(1, source)

    /**
     * The cast follows mode, so a parameter of the other scope type throws ClassCastException.
     */
    override fun invoke(parameter: Any?) {
        // Alpha reads source at call time, so the state's latest value is applied.
        if (mode == 1) {
            (parameter as ContentDrawScope).drawContent()
        } else {
            (parameter as GraphicsLayerScope).alpha = source.value.toFloat()
        }
    }
}
