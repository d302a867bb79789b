/*
 * Holds a speech text and estimates its reading time by counting code points, where each Han,
 * Hiragana or Katakana one adds 1/4.5 and every other one, spaces included, adds 1/14.
 */
package com.dalbenex.eltatec.ui.component.common.media

data class MediaSpeech(
    val text: String,
) {
    /** Rough reading time from the counts of two kinds of code points. */
    val estimatedDuration: Double
        get() {
            var ideographs = 0
            var others = 0
            text.codePoints().forEach { cp ->
                when (Character.UnicodeScript.of(cp)) {
                    Character.UnicodeScript.HAN,
                    Character.UnicodeScript.HIRAGANA,
                    Character.UnicodeScript.KATAKANA,
                        -> ideographs++
                    else -> others++
                }
            }
            // For example, 9 ideographs and 28 others give 2 + 2 = 4.0, and empty text gives 0.0.
            return ideographs / 4.5 + others / 14.0
        }
}
