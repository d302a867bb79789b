/*
 * Holds fixed attachment, length and branch values for one hanging cone.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

internal class HangingCone(
    val attachment: Double,
    val length: Double,
    val branch: Int,
)
