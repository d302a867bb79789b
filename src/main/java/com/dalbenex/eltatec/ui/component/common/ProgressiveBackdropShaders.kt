/*
 * Compiles the two runtime shaders for the blur, one from each variant of the shader source:
 * forwardShader samples along x and reverseShader along y.
 */
package com.dalbenex.eltatec.ui.component.common

import android.graphics.RuntimeShader
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class ProgressiveBackdropShaders {
    val forwardShader: RuntimeShader
    val reverseShader: RuntimeShader

    init {
        forwardShader = RuntimeShader(buildShaderSource(false))
        reverseShader = RuntimeShader(buildShaderSource(true))
    }
}
