/*
 * Wraps one MutableState and, according to kind, handles the value it is given. It may store the
 * value as is, store it only when it passes a length or digit check, derive a value from layout
 * coordinates or a slider position, or read the state to set up a graphics layer. Kind 22 returns
 * the stored Offset as an IntOffset and writes nothing; every other kind returns Unit.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.time.LocalDate
import kotlin.math.roundToInt

@Suppress("UNCHECKED_CAST")
class MainScreenStateSetter<R>(
    state: MutableState<*>,
    val kind: Int,
) : (Any?) -> R {
    /**
     * The state is widened to MutableState<Any?> so every branch can assign to it; a value of the
     * wrong type for the kind fails at the branch's own cast.
     */
    val state = state as MutableState<Any?>

    override fun invoke(value: Any?): R {
        when (kind) {
            0 -> {
                val next = value as Boolean
                state.value = next
            }

            1 -> {
                val next = value as TextFieldValue
                state.value = next
            }

            2 -> {
                val next = value as String
                // Up to 9 characters are accepted; a longer value is dropped whole, so the field
                // keeps its previous text.
                if (next.length <= 9) {
                    state.value = next
                }
            }

            3 -> {
                val next = value as IntSize
                state.value = next
            }

            4 -> {
                // For example, 0.6 rounds to 1 and gives fuzz level 5, while 7.2 rounds to 7, is
                // capped at 5 and gives 1. Only the fuzzLevel of the stored draft changes.
                val next = value as Float
                // Slider position 0..5 maps inversely to fuzz level 6..1
                state.value = (state.value as ContentTimeDraft).copy(
                    fuzzLevel = 6 - next.roundToInt().coerceIn(0, 5)
                )
            }

            5 -> {
                val next = value as String
                state.value = next
            }

            6 -> {
                val next = value as String
                state.value = next
            }

            7 -> {
                val coordinates = value as LayoutCoordinates
                state.value = coordinates.boundsInRoot()
            }

            8 -> {
                val next = value as Boolean
                state.value = next
            }

            9 -> {
                val next = value as Boolean
                state.value = next
            }

            10 -> {
                val scope = value as GraphicsLayerScope
                // The frame is only read, never written; its scale is applied to both axes and its
                // opacity is clamped to 0..1 before being used as alpha.
                val frame = state.value as PlanetIconFrame
                scope.scaleX = frame.scale.toFloat()
                scope.scaleY = frame.scale.toFloat()
                scope.rotationZ = frame.rotation.toFloat()
                scope.alpha = frame.opacity.toFloat().coerceIn(0f, 1f)
            }

            11 -> {
                val size = value as IntSize
                state.value = size
            }

            12 -> {
                val next = value as TextFieldValue
                state.value = next
            }

            13 -> {
                val next = value as String
                state.value = next
            }

            14 -> {
                val next = value as String
                state.value = next
            }

            15 -> {
                state.value = value as TextFieldValue
            }

            16 -> {
                val next = value as String
                // Only up to six digits are accepted, so "12a" or "1234567" is ignored and the old
                // text stays; an empty string passes, which lets the field be cleared.
                if (next.length <= 6 && next.all { it.isDigit() }) {
                    state.value = next
                }
            }

            17 -> {
                val next = value as String
                if (next.length <= 6 && next.all { it.isDigit() }) {
                    state.value = next
                }
            }

            18 -> {
                val next = value as TextFieldValue
                state.value = next
            }

            19 -> {
                val next = value as TextFieldValue
                state.value = next
            }

            20 -> {
                val next = value as String
                state.value = next
            }

            21 -> {
                val scope = value as GraphicsLayerScope
                // Showing and hiding is done through alpha, so the layer keeps its place in the
                // layout either way.
                val alpha = if (state.value as Boolean) 1f else 0f
                scope.alpha = alpha
            }

            22 -> {
                val offset = state.value as Offset
                // toInt cuts fractions toward zero, so (12.9, -3.7) gives (12, -3).
                return IntOffset(offset.x.toInt(), offset.y.toInt()) as R
            }

            23 -> {
                val next = value as Boolean
                state.value = next
            }

            24 -> {
                val next = value as String
                state.value = next
            }

            25 -> {
                val next = value as String
                state.value = next
            }

            26 -> {
                val coordinates = value as LayoutCoordinates
                state.value = coordinates.positionInRoot()
            }

            27 -> {
                val next = value as String
                state.value = next
            }

            28 -> {
                val next = value as Float
                state.value = next
            }

            else -> {
                // Every kind from 29 upward lands here and expects a LocalDate.
                val next = value as LocalDate
                state.value = next
            }
        }
        // Every kind except 22 ends here and returns Unit through an unchecked cast to R.
        return Unit as R
    }
}
