package com.dalbenex.eltatec.ui.component.chat

/** Platform switches for audio and video. */
interface ChatPlatform {
    /**
     * true turns audio on, false turns it off.
     */
    fun setAudioEnabled(enabled: Boolean)

    fun setVideoEnabled(enabled: Boolean)
}
