/*
 * One callback serves several placement tasks, chosen by mode. It can call a callback held in
 * state, shift a placeable left, arrange placeables on a circle, or write text into a wiki draft
 * block.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.State
import androidx.compose.ui.layout.Placeable
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY", "UNUSED_ANONYMOUS_PARAMETER")
class PlacementBlock(
    private val target: Any,
    private val amount: Int,
    private val mode: Int,
) : Function1<Any?, Unit> {
    /**
     * Builds mode 0, which reads the state's value at call time and passes it the index.
     */
    constructor(
        index: Int,
        callback: State<*>,
    ) : this(callback, index, 0)

    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> ((target as State<*>).value as (Int) -> Unit).invoke(amount)
            1 -> with(p1 as Placeable.PlacementScope) {
                (target as Placeable).place(-amount, 0)
            }
            2 -> {
                // With amount 50, four items land at (50, 0), (100, 50), (50, 100) and (0, 50),
                // starting at the top and going clockwise. An empty list places nothing.
                val placeables = target as ArrayList<Placeable>
                with(p1 as Placeable.PlacementScope) {
                    // Spreads the items evenly around a circle whose radius is `amount`.
                    placeables.forEachIndexed { i, placeable ->
                        val angle = i * 2 * PI / placeables.size
                        val radius = amount.toDouble()
                        placeable.place(
                            (radius + sin(angle) * radius).roundToInt(),
                            (radius - cos(angle) * radius).roundToInt(),
                        )
                    }
                }
            }
            else -> (target as WikiEditorDraft).blocks[amount] = WikiEditorDraft.Block.Text(p1 as String)
        }
    }
}
