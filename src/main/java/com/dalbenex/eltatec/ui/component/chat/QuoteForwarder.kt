/*
 * Function object that passes each quote unchanged to onQuote and returns its result.
 */
package com.dalbenex.eltatec.ui.component.chat

import com.dalbenex.eltatec.data.model.UnifiedContentQuote

internal class QuoteForwarder(private val onQuote: (UnifiedContentQuote) -> Unit) : (UnifiedContentQuote) -> Unit {
  override fun invoke(it: UnifiedContentQuote) = onQuote(it)
}
