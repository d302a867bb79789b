/*
 * Immutable 3D vector of doubles with cross product, addition, scaling and normalization, each
 * returning a new instance.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

class Vec3(val x: Double, val y: Double, val z: Double) {
    /**
     * Right-handed cross product: (1,0,0) cross (0,1,0) gives (0,0,1).
     */
    fun cross(vec: Vec3): Vec3 =
        Vec3(
            y * vec.z - z * vec.y,
            z * vec.x - x * vec.z,
            x * vec.y - y * vec.x
        )

    operator fun plus(vec: Vec3) = Vec3(
        x + vec.x,
        y + vec.y,
        z + vec.z
    )

    fun scale(scalar: Double) = Vec3(
        x * scalar,
        y * scalar,
        z * scalar
    )

    fun normalized(): Vec3 {
        // A zero-length vector makes 1.0 / length infinite, so every component becomes NaN.
        val length = Math.sqrt(x * x + y * y + z * z)
        return scale(1.0 / length)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Vec3) {
            return false
        }
        // compareTo rather than == makes NaN equal NaN and 0.0 differ from -0.0, which matches
        // Double.hashCode below.
        if (x.compareTo(other.x) != 0) {
            return false
        }
        if (y.compareTo(other.y) != 0) {
            return false
        }
        return z.compareTo(other.z) == 0
    }

    override fun hashCode(): Int {
        val partial = (x.hashCode() * 31 + y.hashCode()) * 31
        return z.hashCode() + partial
    }

    override fun toString(): String = "Vec3(x=$x, y=$y, z=$z)"

    companion object {
        val zero = Vec3(0.0, 0.0, 0.0)
    }
}
