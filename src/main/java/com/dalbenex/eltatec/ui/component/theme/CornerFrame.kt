/*
 * Maps local corner coordinates (u, v) to points: from origin (x, y), subtract u along (ux, uy)
 * and add v along (vx, vy).
 */
package com.dalbenex.eltatec.ui.component.theme

internal class CornerFrame(
    val radius: Float,
    val x: Float,
    val y: Float,
    val ux: Float,
    val uy: Float,
    val vx: Float,
    val vy: Float
) {
    fun pointX(u: Float, v: Float): Float = x - (ux * u) + (vx * v)
    fun pointY(u: Float, v: Float): Float = y - (uy * u) + (vy * v)
}
