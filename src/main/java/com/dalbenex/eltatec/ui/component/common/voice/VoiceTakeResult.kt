/*
 * Bundles a finished recording file, its duration in seconds and timed sentences; text joins the
 * sentence texts through joinTokens and trims the result.
 */
package com.dalbenex.eltatec.ui.component.common.voice

import java.io.File

data class VoiceTakeResult(
    /** 录音文件 .m4a */
    val file: File,
    val duration: Double,
    val sentences: List<VoiceSentence>,
) {
    val text: String get() = joinTokens(ArrayList(sentences.map { it.text })).trim()
}
