/*
 * Holds ProgressiveBackdropShaders, created lazily on first access and then reused.
 */
package com.dalbenex.eltatec.ui.component.common

class ProgressiveBackdropEffectState {
    internal val shaders: ProgressiveBackdropShaders? by lazy { ProgressiveBackdropShaders() }
}
