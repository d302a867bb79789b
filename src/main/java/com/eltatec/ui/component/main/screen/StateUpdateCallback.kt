/*
 * Writes a value from a callback into one MutableState, with mode choosing the type and any
 * filtering. The options are text of at most four characters, a LocalDate, text as given, or text
 * with its newlines removed.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState
import java.time.LocalDate

class StateUpdateCallback(
    private val targetState: MutableState<*>,
    private val mode: Int
) : (Any) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any) {
        when (mode) {
            // Longer text is dropped, so the state keeps its previous value.
            0 -> (o as String).let { public ->
                if (public.length <= 4)
                    (targetState as MutableState<String>).value = public
            }
            1 -> {
                (targetState as MutableState<LocalDate>).value = (o as LocalDate)
            }
            2 -> (targetState as MutableState<String>).value=o as String
            else -> {
                (targetState as MutableState<String>).value =
                    (o as String).replace("\n", "")
            }
        }
    }
}
