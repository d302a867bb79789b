package com.dalbenex.eltatec.ui.component.main.screen.tree

import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** When the effect leaves, the captured snap's shader is dropped from its paint and its state. */
class CapturedSnapDisposable(
    private val paint: Paint,
    private val shader: MutableState<Shader?>
) : DisposableEffectResult {
    override fun dispose() {
        paint.shader = null
        shader.value = null
    }
}
