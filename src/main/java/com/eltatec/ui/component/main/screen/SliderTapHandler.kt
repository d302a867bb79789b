package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * A tap counts as a hint attempt while the slider is enabled.
 */
internal fun sliderTapHandler(
    enabled: Boolean,
    hintCount: MutableIntState,
): PointerInputEventHandler = PointerInputEventHandler {
    // enabled is fixed when the handler is built, so taps are still detected while disabled, only
    // not counted.
    detectTapGestures { if (enabled) hintCount.intValue += 1 }
}
