/*
 * Acts as a Coil painter-state callback that mirrors each state into a shared holder, then
 * forwards it to the optional caller callback.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

/**
 * 把图片加载状态写入 [stateHolder]，再转交给可选的 [callback]。
 */
internal class ImageStateListener<T : AsyncImagePainter.State>(
    private val stateHolder: MutableState<AsyncImagePainter.State?>,
    private val callback: ((T) -> Unit)?
) : (T) -> Unit {
    override fun invoke(state: T) {
        // The holder is set before the callback runs, so the callback already sees the new state
        // there.
        stateHolder.value = state
        callback?.invoke(state)
    }
}
