package com.eltatec.ui.component.main.screen

/**
 * Whether the planet composer camera may start:
 * [enabled] and not [cameraBusy] and not [cameraLocked].
 */
fun isCameraGuardAllowed(enabled: Boolean, cameraBusy: Boolean, cameraLocked: Boolean): Boolean {
    // A busy or locked camera blocks the start even when enabled is true.
    return enabled && !cameraBusy && !cameraLocked
}
