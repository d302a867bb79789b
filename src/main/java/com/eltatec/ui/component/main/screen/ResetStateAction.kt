/*
 * Provides no-argument actions that write fixed values into two Compose states, chosen by kind,
 * and then return Unit cast to R. Several kinds write the same pair; for example, kinds 3, 4, 5
 * and 14 all write false and false. Any kind that is not listed flips the first state's Boolean,
 * just as kind 15 does.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Resets or toggles a pair of states; kinds 7 and 12 return both values as a list instead. */
@Suppress("UNCHECKED_CAST")
class ResetStateAction<R>(
    textState: MutableState<*>,
    flagState: MutableState<*>,
    val kind: Int,
) : () -> R {
    /**
     * Both states are recast to untyped MutableState so that the kinds can store a Boolean, a
     * TextFieldValue, null or a String in them.
     */
    val textState = textState as MutableState<Any?>
    val flagState = flagState as MutableState<Any?>

    override fun invoke(): R {
        when (kind) {
            0 -> {
                textState.value = false
                flagState.value = null
            }
            1 -> {
                textState.value = TextFieldValue()
                flagState.value = false
            }
            2 -> {
                textState.value = false
                flagState.value = true
            }
            4 -> {
                textState.value = false
                flagState.value = false
            }
            5, 14 -> {
                textState.value = false
                flagState.value = false
            }
            6, 13 -> {
                textState.value = false
                flagState.value = true
            }
            7 -> {
                // Both values must be a String or null, or the cast throws. The cast to R is
                // unchecked, so for these kinds the caller needs R to be a list type.
                return listOf(textState.value as String?, flagState.value as String?) as R
            }
            8, 11 -> {
                textState.value = TextFieldValue()
                flagState.value = false
            }
            15 -> {
                // This throws if the first state holds anything but a Boolean. True becomes false
                // and false becomes true.
                textState.value = !(textState.value as Boolean)
                flagState.value = false
            }
            3 -> {
                textState.value = false
                flagState.value = false
            }
            9, 10 -> {
                textState.value = false
                flagState.value = ""
            }
            12 -> {
                return listOf(textState.value as String?, flagState.value as String?) as R
            }
            else -> {
                textState.value = !(textState.value as Boolean)
                flagState.value = false
            }
        }
        // For every writing kind, R is expected to be Unit; otherwise the caller fails when it
        // uses the result.
        return Unit as R
    }
}
