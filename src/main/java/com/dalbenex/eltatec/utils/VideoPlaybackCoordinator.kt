package com.dalbenex.eltatec.utils

import androidx.compose.runtime.mutableStateOf

object VideoPlaybackCoordinator {
    /**
     * Compose state, so readers recompose when the URL changes; starts as an empty string.
     */
    private val activeUrlState = mutableStateOf("")
    var activeUrl: String
        get() = activeUrlState.value
        set(value: String) {
            activeUrlState.value = value
        }
}
