/*
 * Reports whether a text would take more than six lines at the given width and style, remembering
 * the answer for each string.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints

class MultiLineCheckCache(
    private val cache: LinkedHashMap<String, Boolean>,
    private val textMeasurer: TextMeasurer,
    private val textStyle: TextStyle,
    private val maxWidth: Int
) : Function1<String, Boolean> {
    override fun invoke(
        prefix: String
    ): Boolean {
        val cache = this.cache
        var isMultiLine = cache[prefix]

        if (isMultiLine == null) {
            // When more than 32 entries are held, the whole cache is dropped before adding. It
            // grows to 33 entries, and the next miss restarts it at one.
            if (cache.size > 32) {
                cache.clear()
            }

            val textLayoutResult = textMeasurer.measure(
                text = AnnotatedString(prefix),
                style = textStyle,
                constraints = Constraints(maxWidth = maxWidth)
            )

            // A prefix laid out in 7 lines counts as multi-line; one in exactly 6 does not.
            isMultiLine = textLayoutResult.lineCount > 6

            cache[prefix] = isMultiLine
        }

        return isMultiLine
    }
}
