/*
 * Suspends until the given modal bottom sheet finishes its hide animation.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material.ModalBottomSheetState

suspend fun hideBottomSheet(state: ModalBottomSheetState) {
    state.hide()
}
