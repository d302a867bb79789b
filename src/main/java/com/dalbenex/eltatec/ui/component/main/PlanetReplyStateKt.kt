/*
 * Gives a quote's creation date when it can take a reply, or null if either code is blank, the
 * body type is not text or dynamic_layout, the H3 cell fails to normalize or resolve, or
 * createTime does not parse.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.utils.ContentBusinessTime
import com.dalbenex.eltatec.utils.H3Location
import java.time.LocalDate

internal fun UnifiedContentQuote.extractEligibleReplyDate(): LocalDate? {
    if (contentCode.isBlank() || contentUserCode.isBlank() || bodyType !in listOf("text", "dynamic_layout")) return null

    return if (H3Location.normalizeCell(h3Cell) != null && H3Location.resolveGeoPoint(h3DisplayCell, h3Cell) != null) {
        ContentBusinessTime.parseDateTime(createTime)?.toLocalDate()
    } else {
        null
    }
}
