/*
 * Sets the chat exit preview flag to false only when the sign is 1.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.MutableState

internal fun resetChatExitPreview(
    frontLayerContentSign: Int,
    chatExitPreview: MutableState<Boolean>,
) {
    if (frontLayerContentSign == 1) {
        chatExitPreview.value = false
    }
}
