/*
 * Fill and stroke colour ints, line width, stroke style and effect.
 */
package com.eltatec.ui.component.main.screen

data class CaShapeStyle(
    val fill: Int,
    val stroke: Int,
    val lineWidth: Double,
    val strokeStyle: CaStrokeStyle,
    val strokeEffect: MapStrokeEffect,
)
