/*
 * Connection-state changes are objects under Connection, and the camera, remote-user and error
 * reports are data classes. Because both levels are sealed, a when over ChatRtcEvent can be
 * exhaustive.
 */
package com.dalbenex.eltatec.ui.component.chat

/**
 * What the RTC engine's callbacks report to the chat, after ChatRtcRuntime has checked the
 * session generation.
 */
sealed class ChatRtcEvent {
    sealed class Connection : ChatRtcEvent() {
        data object Connecting : Connection()
        data object Joined : Connection()
        data object Failed : Connection()
        data object TokenExpired : Connection()
    }

    data class CameraFrame(val cameraGeneration: Long) : ChatRtcEvent()
    data class CameraFailed(val cameraGeneration: Long) : ChatRtcEvent()
    /**
     * This is distinct from Connection.Joined and carries a uid.
     */
    data class Joined(val uid: Int) : ChatRtcEvent()
    data class Left(val uid: Int, val userCode: String) : ChatRtcEvent()
    data class Video(val uid: Int, val userCode: String, val enabled: Boolean) : ChatRtcEvent()
    data object RefreshToken : ChatRtcEvent()
    data class Error(val code: Int) : ChatRtcEvent()
}
