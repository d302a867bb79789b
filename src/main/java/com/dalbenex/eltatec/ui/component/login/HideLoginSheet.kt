/*
 * Suspends until the modal bottom sheet has finished hiding.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.material.ModalBottomSheetState

suspend fun hideLoginSheet(sheet: ModalBottomSheetState) {
    sheet.hide()
}
