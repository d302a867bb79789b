package com.dalbenex.eltatec.ui.component.common.media

/** Whether text-to-speech voice data is ready, can be installed, or is unavailable. */
enum class SpeechData {
    Ready,
    Downloadable,
    Unavailable,
}
