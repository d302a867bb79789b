/*
 * Holds an eye pose as four values that default to an open eye. A converter maps the pose to and
 * from AnimationVector4D in the order height, width, tilt, lift, so Compose animations can
 * interpolate it.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.TwoWayConverter

// 눈 모양: 높이·폭 배율, 기울기, 들림. 애니메이션용 4차원 벡터 변환기를 제공한다.
internal data class BaristaEyeShape(
    val height: Double = 1.0,
    val width: Double = 1.0,
    val tilt: Double = 0.0,
    val lift: Double = 0.0
) {
    companion object {
        val open = BaristaEyeShape()
        val converter =
            TwoWayConverter<BaristaEyeShape, AnimationVector4D>(
                convertToVector = { AnimationVector4D(it.height.toFloat(), it.width.toFloat(), it.tilt.toFloat(), it.lift.toFloat()) },
                convertFromVector = { BaristaEyeShape(it.v1.toDouble(), it.v2.toDouble(), it.v3.toDouble(), it.v4.toDouble()) }
            )
    }
}
