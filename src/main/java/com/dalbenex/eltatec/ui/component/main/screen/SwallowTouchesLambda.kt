package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class SwallowTouchesLambda {
    // Consumes every pointer change forever so touches never reach content below.
    suspend operator fun AwaitPointerEventScope.invoke() {
        // The loop ends only when the enclosing coroutine is cancelled.
        while (true) awaitPointerEvent().changes.forEach { it.consume() }
    }
}
