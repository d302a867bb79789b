/*
 * Turns paragraphs into speech playlist items for a group by packing their lines into chunks of at
 * most about 1500 characters. The title of each item comes from the first line of its chunk.
 * Available pairs a list of items with a download flag.
 */
package com.dalbenex.eltatec.ui.component.common.media

internal object WikiPlaylist {

    data class Available(
        val items: List<MediaPlayerItem>,
        val offersDownload: Boolean,
    )

    /**
     * Returns the trimmed first line cut to 80 characters, or null if that line is blank.
     */
    fun firstLineTitle(text: String): String? =
        text.lineSequence().firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.take(80)

    /**
     * 空白だけの段落を除いて行ごとに分け、約 1500 文字ごとのチャンクにまとめ、
     * 音声アイテムとして [items] に追記する。[paragraphs] は空にする。
     */
    fun appendSpeechItems(
        paragraphs: ArrayList<String>,
        items: ArrayList<MediaPlayerItem>,
        group: MediaPlayerGroup,
    ) {
        val cleaned = paragraphs.filter { it.isNotBlank() }
        paragraphs.clear()
        val chunks = mutableListOf<String>()
        val buffer = StringBuilder()
        fun flush() {
            if (buffer.isNotEmpty()) {
                chunks.add(buffer.toString())
                buffer.clear()
            }
        }

        val segments = cleaned.flatMap { p ->
            p.lines()
        }
        for (paragraph in segments) {
            // The 1 counts the newline separator. For example, a 1000-character buffer followed by
            // a 600-character line gives 1601, which flushes the buffer first. A single line
            // longer than 1500 characters still becomes one chunk on its own, because an empty
            // buffer is never flushed.
            if (buffer.isNotEmpty() && buffer.length + 1 + paragraph.length > 1500) {
                flush()
            }
            if (buffer.isNotEmpty()) buffer.append('\n')
            buffer.append(paragraph)
        }
        flush()
        for (chunk in chunks) {
            val speech = MediaSpeech(chunk)
            items.add(
                MediaPlayerItem(
                    title = firstLineTitle(chunk),
                    duration = speech.estimatedDuration,
                    group = group,
                    speech = speech,
                ),
            )
        }
    }
}
