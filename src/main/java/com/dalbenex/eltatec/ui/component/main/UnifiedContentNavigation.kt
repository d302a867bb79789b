/*
 * Decides where opening a content item leads: the detail view, a planet view with a quote rebuilt
 * from the item, or nowhere. A planet target requires a non-blank code, a text body, a content
 * time, and a createTime that parses back to a business-time date.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.utils.ContentBusinessTime
import java.time.Instant
import java.time.LocalDate

/**
 * Checks run top to bottom, so a blank contentCode rejects even dynamic_layout items, while
 * dynamic_layout items skip the body and time checks.
 */
internal fun resolveOpenTarget(item: ContentItem): UnifiedContentOpenTarget = when {
    item.contentCode.isBlank() -> UnifiedContentOpenTarget.Unavailable
    item.bodyType == "dynamic_layout" -> UnifiedContentOpenTarget.Detail
    item.bodyType != "text" -> UnifiedContentOpenTarget.Unavailable
    item.contentTime == null -> UnifiedContentOpenTarget.Unavailable
    else -> {
        val quote = UnifiedContentQuote(
            contentCode = item.contentCode,
            bodyType = item.bodyType,
            textContent = item.textContent,
            h3Cell = item.h3Cell,
            h3DisplayCell = item.h3DisplayCell,
            createTime = item.contentTime.timelineSecond().let {
                // Instant.toString gives an ISO-8601 UTC string; for example, epoch second 0
                // becomes 1970-01-01T00:00:00Z.
                Instant.ofEpochSecond(it).toString()
            },
            contentUserCode = item.userCode,
            nickname = item.nickname,
        )
        if (extractQuoteDate(quote) != null) {
            UnifiedContentOpenTarget.Planet(quote)
        } else {
            UnifiedContentOpenTarget.Unavailable
        }
    }
}

/** The business-time date of the quote's creation, or null when createTime does not parse. */
internal fun extractQuoteDate(quote: UnifiedContentQuote): LocalDate? = ContentBusinessTime.parseDate(quote.createTime)
