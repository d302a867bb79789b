/*
 * Joins recognized tokens into one string. A space is added only where two non-CJK characters
 * meet.
 */
package com.dalbenex.eltatec.ui.component.common.voice

/** 空白を挟まずに連結する CJK 系の文字かどうか。 */
fun isWideChar(c: Char): Boolean {
    val value = c.code
    return value in 0x3000..0x30FF ||
            value in 0x3400..0x9FFF ||
            value in 0xF900..0xFAFF ||
            value in 0xFF00..0xFFEF
}

/** CJK 系以外の文字同士が接する所にだけ空白を入れてトークンを連結する。 */
fun joinTokens(tokens: ArrayList<String>): String {
    val builder = StringBuilder()
    for (token in tokens) {
        // Compares against the last character written so far, so an empty token adds no space. For
        // example, "hello", "world", "日本" gives "hello world日本".
        val previous = if (builder.isEmpty()) null
        else builder[builder.length - 1]
        val next = if (token.isEmpty()) null else token[0]
        if (previous != null && next != null &&
            !isWideChar(previous) && !isWideChar(next)
        ) {
            builder.append(' ')
        }
        builder.append(token)
    }
    return builder.toString()
}
