/*
 * Hides the given bottom sheet when invoked, suspending until hide() returns, and ignores the
 * CoroutineScope argument.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material.ModalBottomSheetState
import kotlinx.coroutines.CoroutineScope

class SheetHideSuspendLambda(

    private val frontLayerState: ModalBottomSheetState

) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = frontLayerState.hide()

}
