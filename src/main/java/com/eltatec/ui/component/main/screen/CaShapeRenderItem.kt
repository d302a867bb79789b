/*
 * Gives a shape a string id and optional loop motion, absent by default.
 */
package com.eltatec.ui.component.main.screen

data class CaShapeRenderItem(
    val id: String,
    val shape: CaShape,
    val loopMotion: CaLoopMotion? = null,
)
