/*
 * Wraps each legal-document line in a block whose kind comes from the first matching rule, in this
 * order: title, metadata, notice, numbered heading, short heading, body.
 */
package com.dalbenex.eltatec.ui.component.common

/**
 * 按行号与内容把法律文档的一行归为一种块类型。
 */
class LegalBlockClassifier : (Int, String) -> LegalDocumentBlock {

    override fun invoke(index: Int, line: String): LegalDocumentBlock =
        LegalDocumentBlock(line, classify(index, line))

    private fun classify(index: Int, line: String): LegalBlockKind = when {
        index == 0 -> LegalBlockKind.Title
        // Metadata is recognized only on the second line, and any other line with these words
        // falls through to the later rules.
        index == 1 && (line.contains("更新") || line.contains("updated", ignoreCase = true)) -> LegalBlockKind.Metadata
        line.startsWith("重要提示") || line.startsWith("IMPORTANT NOTICE") -> LegalBlockKind.Notice
        line.matches(Regex("^(?:[一二三四五六七八九十]+、|\\d+[.)]\\s+).+")) -> LegalBlockKind.Heading
        // A line that reaches this rule becomes a heading if it is at most 64 characters and has
        // no listed punctuation, so a 20-character line is a heading while a 65-character line is
        // body.
        line.length <= 64 && line.none { it in "：:。.;；，,！？!?" } -> LegalBlockKind.Heading
        else -> LegalBlockKind.Body
    }
}
