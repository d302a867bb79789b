/*
 * A date's full text paired with the parts it is split into.
 */
package com.dalbenex.eltatec.ui.component.common

data class AnimatedDatePresentation(
    val text: String,
    val parts: List<AnimatedDatePart>,
)
