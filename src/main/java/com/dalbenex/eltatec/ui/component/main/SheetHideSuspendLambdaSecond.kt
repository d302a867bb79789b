/*
 * Behaves the same as SheetHideSuspendLambda: it hides the given sheet when invoked and ignores
 * the passed CoroutineScope.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material.ModalBottomSheetState
import kotlinx.coroutines.CoroutineScope

class SheetHideSuspendLambdaSecond(
    
    private val frontLayerState: ModalBottomSheetState
    
) : suspend (CoroutineScope) -> Unit {
    
    override suspend fun invoke(scope: CoroutineScope) = frontLayerState.hide()
    
}
