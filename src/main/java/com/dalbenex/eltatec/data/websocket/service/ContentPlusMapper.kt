package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentPlusResult

/**
 * Returns a mapper that merges the plus counts reported in [result] into a content item,
 * depending on whether a comment or the content itself was scored.
 */
internal fun contentPlusMapper(result: ContentPlusResult): (ContentItem) -> ContentItem = { item ->
    // Remaining pluses are kept between zero and four.
    when (result.scoreType) {
        "comment" -> item.copy(
            selfCommentLifetimePlus = maxOf(
                item.selfCommentLifetimePlus,
                UnifiedContentService.toCount(result.commentLifetimePlus)
            ),
            plusRemaining = minOf(
                item.plusRemaining,
                (4 - result.commentLifetimePlus).coerceIn(0L, 4L).toInt()
            ),
            stats = item.stats.copy(
                commentPlus = maxOf(
                    item.stats.commentPlus,
                    UnifiedContentService.toCount(result.commentPlusTotal)
                ),
                commentSuperPlus = maxOf(
                    item.stats.commentSuperPlus,
                    UnifiedContentService.toCount(result.commentSuperPlus)
                )
            )
        )
        "content" -> item.copy(
            selfWindowPlus = maxOf(item.selfWindowPlus, result.windowPlus),
            selfLifetimePlus = maxOf(
                item.selfLifetimePlus,
                UnifiedContentService.toCount(result.lifetimePlus)
            ),
            plusRemaining = minOf(item.plusRemaining, (4 - result.windowPlus).coerceIn(0, 4)),
            stats = item.stats.copy(
                plus = maxOf(item.stats.plus, UnifiedContentService.toCount(result.plusTotal)),
                superPlus = maxOf(item.stats.superPlus, UnifiedContentService.toCount(result.superPlus))
            )
        )
        else -> item
    }
}
