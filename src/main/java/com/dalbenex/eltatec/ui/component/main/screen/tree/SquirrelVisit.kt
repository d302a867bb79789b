package com.dalbenex.eltatec.ui.component.main.screen.tree

/**
 * One squirrel visit to a side branch. Each leg runs value from its start to its end as progress
 * grows; fraction is the share of the leg covered. seenX/seenY are NaN until the first projected
 * frame.
 */
internal class SquirrelVisit(
    val branch: Int,
    val side: Double,
    val startX: Double,
    val perchDistance: Double,
    val perchDuration: Double,
    var forwardX: Double,
) {
    enum class Leg { APPROACH, CLIMB, OUT, PERCH, BACK, RETREAT, AWAY }

    var leg = Leg.APPROACH
        private set
    private var from = 0.0
    private var to = 0.0
    var progress = 0.0
    var forwardY = 0.0
    var seenX = Double.NaN
    var seenY = Double.NaN
    var stride = 0.0
    var magnification = 1.0
    var pace = 1.0
    var tailLift = 0.0
    var opacity = 1.0

    fun startLeg(leg: Leg, from: Double, to: Double) {
        this.leg = leg
        this.from = from
        this.to = to
        progress = 0.0
    }

    /** Share of the current leg covered; a leg of no length is over at once. */
    val fraction: Double
        get() {
            val length = kotlin.math.abs(to - from)
            return if (length <= 1e-9) 1.0 else progress / length
        }

    val value: Double
        get() = from + (to - from) * fraction.coerceAtMost(1.0)

    /** Distance out along the branch: the perch spot while perching. */
    val branchDistance: Double
        get() = if (leg == Leg.PERCH) perchDistance else value
}
