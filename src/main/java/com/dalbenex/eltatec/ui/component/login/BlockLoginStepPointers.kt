package com.dalbenex.eltatec.ui.component.login

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes every pointer event in the initial pass so the covered login steps get no input.
val BlockLoginStepPointers: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        while (true) {
            // The initial pass reaches this handler before its children, so the steps never
            // receive these events.
            awaitPointerEvent(pass = PointerEventPass.Initial).changes.forEach { it.consume() }
        }
    }
}
