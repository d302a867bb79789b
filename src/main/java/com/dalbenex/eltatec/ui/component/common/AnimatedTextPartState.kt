/*
 * Holds a text string paired with a Double value as an immutable data class.
 */
package com.dalbenex.eltatec.ui.component.common

internal data class AnimatedTextPartState(
    val text: String,
    val value: Double
)
