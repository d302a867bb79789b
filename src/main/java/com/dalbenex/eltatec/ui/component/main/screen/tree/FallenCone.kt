package com.dalbenex.eltatec.ui.component.main.screen.tree

/**
 * vy, bounced and grounded always start at zero or false.
 */
internal class FallenCone(
    var x: Double,
    var y: Double,
    var z: Double,
    var vx: Double,
    var vz: Double,
    var angle: Double,
    var spin: Double,
    val length: Double,
) {
    var vy = 0.0
    var bounced = false
    var grounded = false
}
