package com.dalbenex.eltatec.ui.component.common.media

/**
 * Renders speech items to audio; a request no longer wanted is dropped with [cancel].
 */
interface MediaSpeechRenderer {
    fun cancel(id: String)
}
