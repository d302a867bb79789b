package com.eltatec.ui.component.main.screen

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Emits initialCount down to 1, waiting timMillis after each value.
fun countdownFlow(initialCount: Int, timMillis: Long): Flow<Int> = flow {
    var count = initialCount
    // A zero or negative initialCount emits nothing; a delay follows the final 1 too.
    while (count > 0) {
        emit(count)
        delay(timMillis)
        count--
    }
}
