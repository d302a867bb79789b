/*
 * Throws a CancellationException when the ownership check fails, so coroutine callers stop as
 * cancelled.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import java.util.concurrent.CancellationException

internal fun ensureOwner(ownsAccount: () -> Boolean) {
    if (!ownsAccount()) throw CancellationException("Playback owner changed")
}
