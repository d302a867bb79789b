/*
 * Provides a one-argument callback whose action depends on kind. With kind 0 it passes a speech
 * result to a MediaPlayerManager. With any other kind it registers a touch-exploration listener
 * that copies the enabled flag into a MutableState, and it returns a DisposableEffectResult that
 * removes that listener.
 */
package com.dalbenex.eltatec.ui.component.common.media

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MediaAccessibilityFunction1(
    private val first: Any,
    private val second: Any,
    private val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(scope: Any?): Any? = when (kind) {
        // The casts are not checked against kind, so if the constructor arguments do not match
        // kind, a ClassCastException is thrown here.
        0 -> @Suppress("UNCHECKED_CAST") (first as MediaPlayerManager).onSpeechResult(second as MediaPlayerItem, scope as kotlin.Result<Pair<String, Double>>)
        else -> {
            val accessibilityManager = first as AccessibilityManager
            val enabled = second as MutableState<Boolean>
            val listener = AccessibilityManager.TouchExplorationStateChangeListener { isEnabled ->
                enabled.value = isEnabled
            }
            accessibilityManager.addTouchExplorationStateChangeListener(listener)
            // The result keeps the same listener object, because removal needs the instance that
            // was added.
            SystemSpeechOutputOnDispose(accessibilityManager, listener)
        }
    }
}

private class SystemSpeechOutputOnDispose(
    private val accessibilityManager: AccessibilityManager,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        accessibilityManager.removeTouchExplorationStateChangeListener(listener)
    }
}
