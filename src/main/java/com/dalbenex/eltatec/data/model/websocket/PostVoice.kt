/*
 * Bundles an optional audio URL, duration and list of timed sentences.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class PostVoice(
    val audioUrl: String? = null,
    val duration: Double? = null,
    val sentences: List<PostVoiceSentence>? = null,
) : Serializable {
    /**
     * False when audioUrl is null, empty or only whitespace, such as " ".
     */
    val playable: Boolean
        get() = !(audioUrl == null || audioUrl.isBlank())
}
