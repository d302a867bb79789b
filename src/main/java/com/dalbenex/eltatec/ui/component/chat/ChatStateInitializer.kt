/*
 * Supplies an initial value by kind: a false or empty-string state holder, true, Unit, or a random
 * double in [0.55, 1.0).
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.mutableStateOf
import kotlin.random.Random

class ChatStateInitializer(
    @JvmField val kind: Int,
) : () -> Any {
    override fun invoke(): Any =
        when (kind) {
            0 -> mutableStateOf(false)
            1 -> Unit
            2 -> mutableStateOf("")
            3 -> Unit
            4 -> Unit
            5 -> Unit
            6 -> true
            else -> Random.nextDouble(0.55, 1.0)
        }
}
