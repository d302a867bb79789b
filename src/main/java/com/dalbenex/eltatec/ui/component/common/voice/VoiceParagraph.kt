package com.dalbenex.eltatec.ui.component.common.voice

/**
 * Display wrapper pairing a [VoiceSentence] with whether it was [edited].
 */
data class VoiceParagraph(
    val sentence: VoiceSentence,
    val edited: Boolean,
)
