package com.dalbenex.eltatec.ui.component.common.barista

// 가사 한 줄 정리: 공백과 구두점(숫자 사이의 구두점은 제외)을 한 칸 공백으로 합친다.
internal class BaristaLyric(line: String) {
    val text: String

    // 원문 문자 인덱스 → 정리된 문자열 오프셋. 마지막 칸은 원문 끝 위치.
    val offsets = IntArray(line.length + 1)

    init {
        val out = StringBuilder()
        var i = 0
        var space = false
        while (i < line.length) {
            val c = line.codePointAt(i)
            val size = Character.charCount(c)
            // Both chars of a surrogate pair map to the same offset.
            repeat(size) { offsets[i + it] = out.length }
            // True only for punctuation between two digits, so "3.5" keeps its dot.
            val digit = i in 1..<(i + size) && i + size < line.length &&
                Character.isDigit(line.codePointBefore(i)) && Character.isDigit(line.codePointAt(i + size))
            when {
                // Runs collapse to one space, and leading or trailing runs vanish: " hi,  yo. "
                // becomes "hi yo".
                Character.isWhitespace(c) || c in dropped && !digit -> space = out.isNotEmpty()

                else -> {
                    if (space) out.append(' ')
                    space = false
                    out.appendCodePoint(c)
                }
            }
            i += size
        }
        offsets[line.length] = out.length
        text = out.toString()
    }

    companion object {
        val dropped: Set<Int> = setOf(',', '.', ';', ':', '，', '。', '、', '；', '：', '．').map { it.code }.let { setOf(*it.toTypedArray()) }
    }
}
