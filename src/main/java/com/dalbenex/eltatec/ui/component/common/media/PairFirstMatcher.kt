/*
 * A predicate on map entries that is true when the first component of the entry's Pair value
 * equals key.
 */
package com.dalbenex.eltatec.ui.component.common.media

import kotlin.Pair

class PairFirstMatcher(
    private val key: String,
) : Function1<Map.Entry<*, Pair<*, *>>, Boolean> {
    override fun invoke(entry: Map.Entry<*, Pair<*, *>>): Boolean =
        entry.value.first == key
}
