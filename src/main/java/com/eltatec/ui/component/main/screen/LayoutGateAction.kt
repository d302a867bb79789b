/*
 * Backs three zero-argument callbacks that differ by kind and take their inputs from the untyped
 * first and second slots. Kind 0 connects a layout observer to its gate and pushes the new width.
 * Kind 1 returns a Boolean that says whether page count is near the settled value or the pager
 * position. Any other kind builds an array of OBJECT serial descriptors. The return type is Any?,
 * so callers must cast the result for the kind they built.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import com.dalbenex.eltatec.ui.component.login.CaseDispatchLambda
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlin.math.abs

@OptIn(InternalSerializationApi::class)
class LayoutGateAction(
    private val count: Int,
    private val first: Any?,
    private val second: Any?,
    private val kind: Int
) : () -> Any? {
    /**
     * Fixes kind 0, with first as the observer and second as the gate.
     */
    constructor(observer: PlanetAvatarLayoutObserver, gate: PlanetAvatarLayoutGate, count: Int) : this(
        count,
        observer,
        gate,
        0
    )

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val observer = first as PlanetAvatarLayoutObserver
                val gate = second as PlanetAvatarLayoutGate
                // The gate and widthPx are assigned before updateLayout, so anything that reads
                // the observer during that call sees the new values.
                observer.gate = gate
                observer.widthPx = count
                gate.updateLayout(
                    observer.heightPx,
                    observer.sizePx,
                    count
                )
                // Kind 0 runs only for its side effects.
                return Unit
            }
            1 -> {
                val state = first as State<*>
                val pagerState = second as PagerState
                val iconSize = SquareIconSize
                val intValue = (state.value as Number).toInt()
                val currentPage = pagerState.currentPage
                val currentPageOffsetFraction = pagerState.currentPageOffsetFraction
                // The first test is inclusive (≤ 1) and the second is strict (< 1). With count 3,
                // state 1, page 2 and offset 0.4: |3−1| = 2 fails, |3−2.4| = 0.6 passes, so the
                // result is true. With count 5, both fail.
                return abs(
                    count - intValue
                ) <= 1 || abs(
                    count - (currentPage + currentPageOffsetFraction)
                ) < 1.0f
            }
            else -> {
                val serialName = first as String
                val descriptor = second as SerialDescriptor
                // Builds one OBJECT descriptor per entry, named serialName + "." +
                // the descriptor's element name i. count must not exceed its element count, or
                // indexing throws.
                val descriptors = arrayOfNulls<SerialDescriptor>(
                    count
                )
                for (i in 0 until count) {
                    descriptors[i] = buildSerialDescriptor(
                        serialName + "." + descriptor.getElementName(i),
                        StructureKind.OBJECT,
                        *emptyArray<SerialDescriptor>(),
                    ) {
                        CaseDispatchLambda(
                            24
                        )(this)
                    }
                }
                // Returns an Array<SerialDescriptor?> whose slots are all filled once the loop
                // finishes.
                return descriptors
            }
        }
    }
}
