/*
 * Mutable state for eight 2D points moving by spring toward random targets.
 */
package com.dalbenex.eltatec.ui.component.login

import kotlin.random.Random

class LoginGradientMotion(
    val random: Random = Random.Default,
) {
    /**
     * Coordinates are interleaved x,y pairs, each starting in [0, 1).
     */
    val points = FloatArray(8 * 2) { random.nextFloat() }
    val targets = DoubleArray(8 * 2) { random.nextDouble() }
    val velocities = DoubleArray(8 * 2)
}
