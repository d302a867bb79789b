/*
 * Returns the slider to rest by zeroing the receiver's offset and clearing both the dragging and
 * hinting flags.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal suspend fun androidx.compose.runtime.MutableFloatState.resetSlider(dragging: MutableState<Boolean>, hinting: MutableState<Boolean>) {

    floatValue = 0f

    dragging.value = false

    hinting.value = false

}
