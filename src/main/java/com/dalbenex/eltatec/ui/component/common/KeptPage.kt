package com.dalbenex.eltatec.ui.component.common

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One kept page: its key, its state and its own [SeekableTransitionState], seeded with the
 * [EnterExitState] it starts in.
 */
internal class KeptPage<S>(val key: String, initialState: S, initial: EnterExitState) {
    /**
     * Snapshot state, so readers recompose when the page's state is replaced.
     */
    var state by mutableStateOf(initialState)
    /**
     * Created once per page, so each page seeks its own transition.
     */
    val transitionState = SeekableTransitionState(initial)
}
