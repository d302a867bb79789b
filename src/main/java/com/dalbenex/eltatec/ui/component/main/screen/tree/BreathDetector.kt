package com.dalbenex.eltatec.ui.component.main.screen.tree

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class BreathDetector(private val context: Context) {
    private var running: AtomicBoolean? = null
    /**
     * Defaults to a no-op, so it can be invoked before any listener is assigned.
     */
    var onBreath: (Double) -> Unit = {}
    private val handler = Handler(Looper.getMainLooper())
}
