/*
 * Keeps the URL of the active video as Compose state, so composables that read activeUrl recompose
 * when setActiveUrl changes it.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.mutableStateOf

object VideoPlaybackCoordinator {
    private val activeUrlState = mutableStateOf("")
    val activeUrl: String
        get() = activeUrlState.value

    fun setActiveUrl(value: String) {
        activeUrlState.value = value
    }
}
