/*
 * Holds the changing position, velocity and rotation values of one falling leaf; its length and
 * tone stay fixed once it is built.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

/**
 * Every new leaf starts ungrounded with opacity 1.0.
 */
internal class FallenLeaf(
    var x: Double,
    var y: Double,
    var z: Double,
    var vx: Double,
    var vy: Double,
    var vz: Double,
    var angle: Double,
    var spin: Double,
    var phase: Double,
    var tumble: Double,
    val length: Double,
    val tone: Int,
) {
    var grounded = false
    var opacity = 1.0
}
