/*
 * Closed set of outcomes for opening content: a planet view with its quote, the detail view, or
 * nothing.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.UnifiedContentQuote

internal sealed interface UnifiedContentOpenTarget {
    data class Planet(val reference: UnifiedContentQuote) : UnifiedContentOpenTarget
    data object Detail : UnifiedContentOpenTarget
    data object Unavailable : UnifiedContentOpenTarget
}
