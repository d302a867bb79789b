package com.dalbenex.eltatec.ui.component.chat

/** Platform switches for audio and video. */
interface ChatPlatform {
    /**
     * true turns audio on, false turns it off.
     */
    fun setAudioEnabled(enabled: Boolean)

    fun setVideoEnabled(enabled: Boolean)

    /** Shows the remote video of this engine uid. */
    fun attachVideo(uid: Int)

    fun refreshRemoteVideo()

    /** Registers a new RTC event handler for the conversation that starts. */
    fun rebindRtcHandler()
}
