package com.dalbenex.eltatec.data.model

import java.io.Serializable

/**
 * An empty segments list falls back to content like null does: content "a\n \n b" gives text
 * segments "a" and "b".
 */
data class UserEncyclopediaItem(
    val id: Int = 0,
    val directory: String = "",
    val content: String? = null,
    val sortOrder: Int = 0,
    val segments: List<WikiSegment>? = null
) : Serializable {
    /**
     * The segments if there are any, else each non-blank line of [content] as a text segment.
     */
    val displaySegments: List<WikiSegment>
        get() = segments?.takeIf { it.isNotEmpty() } ?: content.orEmpty().lines()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .map { line ->
                WikiSegment(
                    type = "text",
                    text = line
                )
            }

    /**
     * Checks segments only; null segments give false.
     */
    val hasAudio: Boolean
        get() = segments.orEmpty().any(WikiSegment::isAudio)
}
