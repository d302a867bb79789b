/*
 * One keyed piece of date text, with its kind and an animation flag.
 */
package com.dalbenex.eltatec.ui.component.common

data class AnimatedDatePart(
    val key: String,
    val text: String,
    val kind: AnimatedDatePartKind,
    val animated: Boolean,
)
