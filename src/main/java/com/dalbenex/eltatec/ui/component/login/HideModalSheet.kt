/*
 * Wraps the suspending hide of a bottom sheet, so it must be called from a coroutine.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.material.ModalBottomSheetState

internal suspend fun hideModalSheet(state: ModalBottomSheetState) {
    state.hide()
}
