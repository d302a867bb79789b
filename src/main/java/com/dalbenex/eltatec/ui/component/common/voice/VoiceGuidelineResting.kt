package com.dalbenex.eltatec.ui.component.common.voice

/** How the guideline rests while no level is given: a full solid line or a dashed preview. */
enum class VoiceGuidelineResting {
    Solid,
    Dashed,
}
