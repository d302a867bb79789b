/*
 * Represents a content reference as either an available quote or unavailable.
 */
package com.dalbenex.eltatec.data.model

sealed interface UnifiedContentReferenceState {
    data class Available(val quote: UnifiedContentQuote) : UnifiedContentReferenceState

    data object Unavailable : UnifiedContentReferenceState
}
