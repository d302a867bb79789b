/*
 * Feeds login field events into one mutable state, with the handling chosen by the type code.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class InputFilterHandler(
    private val value: MutableState<Any?>,
    private val type: Int
) : Function1<Any?, Any?> {

    override fun invoke(scope: Any?): Any? {
        when (type) {
            0 -> {
                val builder = StringBuilder()
                // Keeps digits only and caps the result at six, so "12a-3456789" stores "123456".
                for (ch in scope as String) {
                    if (ch.isDigit()) {
                        builder.append(ch)
                    }
                }
                value.value = builder.toString().take(6)
            }
            1 -> value.value = (scope as FocusState).hasFocus
            // Returns a LoginScreenOnDispose built on the state instead of Unit.
            2 -> return LoginScreenOnDispose(value)
            else -> value.value = scope as String
        }
        return Unit
    }
}
