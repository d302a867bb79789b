/*
 * Runnable that marks clip as failed on the scene, but only while the scene is unreleased, its
 * generation still equals the captured token, and its layer is the very renderer held in the
 * reference; an empty reference throws.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import kotlin.jvm.internal.Ref

internal class LayerRenderTask(
    private val scene: CharacterScene,
    private val token: Int,
    private val rendererRef: Ref.ObjectRef<*>,
    private val clip: String
) : Runnable {

    override fun run() {
        if (!scene.released && token == scene.generation) {
            val renderer = rendererRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property renderer has not been initialized")
            if (scene.layer === renderer) scene.markFailed(clip)
        }
    }
}
