/*
 * A Compose effect result whose dispose does nothing at all.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.DisposableEffectResult

public class ExoPlayerNoOpDispose2() : DisposableEffectResult {
    override fun dispose(): Unit { }
}
