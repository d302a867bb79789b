/*
 * Implements the suspend (CoroutineScope) -> Unit function type, so it can be passed wherever such
 * a block is expected. The scope argument is not used.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 隐藏前置弹窗；结束后（包括被取消或出错时）若弹窗仍可见，
 * 则将 frontLayerDismissHasFeedback 置为 false。
 */
class FrontLayerHideWithFeedbackLambda(
    
    private val frontLayerState: ModalBottomSheetState,
    
    private val frontLayerDismissHasFeedback: MutableState<Boolean>
    
) : suspend (CoroutineScope) -> Unit {
    
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            frontLayerState.hide()
        } finally {
            // The finally block also runs when hide() is cancelled or throws. So the flag is reset
            // only if the sheet is still open, and a completed hide leaves it unchanged.
            if (frontLayerState.isVisible) {
                frontLayerDismissHasFeedback.value = false
            }
        }
    }
    
}
