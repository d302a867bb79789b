/*
 * A recursive layout tree in which each node holds a description string and its own child nodes.
 */
package com.dalbenex.eltatec.data.model

import androidx.compose.runtime.Immutable
import java.io.Serializable

@Immutable
data class DynamicLayout(
    val contentDescription: String = "",
    val childElements: List<DynamicLayout> = emptyList()
) : Serializable
