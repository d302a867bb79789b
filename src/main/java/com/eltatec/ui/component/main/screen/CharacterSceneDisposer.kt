package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene

/**
 * Effect result that tears down one character scene; repeated dispose calls reset it only once.
 */
private class CharacterSceneDisposer(
    private val scene: CharacterScene,
) : DisposableEffectResult {
    override fun dispose() {
        if (scene.released) return
        // Release the scene once; the flag makes any later dispose a no-op.
        scene.reset()
        scene.released = true
        scene.map = null
    }
}
