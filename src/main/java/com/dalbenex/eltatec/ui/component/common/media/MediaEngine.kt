/*
 * Contract for a playback engine bound to one id, with reset and event callbacks.
 */
package com.dalbenex.eltatec.ui.component.common.media

interface MediaEngine {
    val boundId: String?

    fun reset()

    var onInterrupted: (() -> Unit)?
    var onEnded: (() -> Unit)?
    var onFailed: ((String?) -> Unit)?

}
