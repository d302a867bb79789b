/*
 * Joins an outline geometry with the style it is drawn in.
 */
package com.eltatec.ui.component.main.screen

data class CaShape(
    val geometry: CaGeometry,
    val style: CaShapeStyle,
)
