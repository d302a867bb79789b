/*
 * An H3 resolution together with its cell list.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentMapScope(
    val resolution: Int = -1,
    val cells: List<String> = emptyList(),
) : Serializable {
    /**
     * The defaults fail this check: resolution -1 and no cells.
     */
    fun isValid(): Boolean = resolution in 0..15 && cells.isNotEmpty() && cells.all { it.isNotBlank() }
}
