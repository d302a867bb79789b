package com.dalbenex.eltatec.ui.component.common

/** What a block of a legal document is, as LegalBlockClassifier reads it. */
enum class LegalBlockKind {
    Title,
    Metadata,
    Heading,
    Notice,
    Body,
}
