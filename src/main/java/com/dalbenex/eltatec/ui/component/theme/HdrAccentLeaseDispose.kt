package com.dalbenex.eltatec.ui.component.theme

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import com.dalbenex.eltatec.ui.component.common.HdrWindows

/** Releases the HDR lease [token] holds on [window] (if there is a window) when the effect leaves. */
class HdrAccentLeaseDispose(private val window: Window?, private val token: Any) : DisposableEffectResult {
    override fun dispose() {
        if (window != null) HdrWindows.setHdrLease(window, token, false)
    }
}
