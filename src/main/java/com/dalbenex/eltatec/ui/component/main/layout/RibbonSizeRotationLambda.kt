/*
 * The mode and argument types must match. Mode 0 needs an IntSize value and a MutableIntState
 * source; other modes need a GraphicsLayerScope value and a State holding a Number. Any mismatch
 * throws ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.IntSize

/**
 * mode 为 0 时记录尺寸宽度，否则把状态值设为图层的 Z 轴旋转角。
 */
class RibbonSizeRotationLambda(
    private val mode: Int,
    private val source: State<*>,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (mode) {
            0 -> (source as MutableIntState).intValue = (value as IntSize).width
            else -> (value as GraphicsLayerScope).rotationZ = (source.value as Number).toFloat()
        }
    }
}
