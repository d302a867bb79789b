/*
 * Reports one height through whatever callback the State holds when the report runs, after
 * yielding once.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.State
import kotlinx.coroutines.yield

internal class HeightCallbackEffect(
    private val callback: State<((Float) -> Unit)>,
    private val height: Float
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Suspend once before reporting the measured height
        yield()
        (callback.value)(height)
    }
}
