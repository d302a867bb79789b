/*
 * Returns a default value chosen by a kind code that is fixed at construction, and builds that
 * value anew on each call.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material3.SheetValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.EltaTecApplication

private class DefaultValueProvider(private val kind: Int) : Function0<Any?> {

    /**
     * Kinds 0, 6 and 7 give Unit, and kind 14 reads the application cache directory at call time.
     * Any kind outside 0 to 14 gives true.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> Unit
        1 -> false
        2 -> Dp.Unspecified
        3 -> null
        4 -> 0.dp
        5 -> 0.dp
        6 -> Unit
        7 -> Unit
        8 -> mutableStateOf<Any?>(null)
        9 -> mutableStateOf<Any?>(null)
        10 -> mutableStateOf<Any?>(null)
        11 -> mutableStateOf<Any?>(null)
        12 -> mutableStateOf<Any?>(null)
        // Each call creates a new MutableState, so callers never share it (8-13).
        13 -> mutableStateOf(SheetValue.PartiallyExpanded)
        14 -> EltaTecApplication.context.cacheDir
        else -> true
    }
}
