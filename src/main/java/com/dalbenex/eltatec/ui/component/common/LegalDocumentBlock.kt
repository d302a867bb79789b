package com.dalbenex.eltatec.ui.component.common

/** One block of legal-document text and its kind. */
data class LegalDocumentBlock(val text: String, val kind: LegalBlockKind)
