/*
 * Provides, as Compose state, whether system animators are enabled. The first value is read once
 * when the state is remembered. A content observer on the global animator duration scale setting
 * re-reads it on each change, and it is unregistered when the effect leaves composition or the
 * resolver changes.
 */
package com.dalbenex.eltatec.utils

import android.animation.ValueAnimator
import android.database.ContentObserver
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberDecorativeMotionEnabled(): Boolean {
    val context = LocalContext.current
    val contentResolver = context.contentResolver
    var motionEnabled by remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }

    DisposableEffect(contentResolver) {
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                motionEnabled = ValueAnimator.areAnimatorsEnabled()
            }
        }

        contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer
        )

        onDispose {
            contentResolver.unregisterContentObserver(observer)
        }
    }

    return motionEnabled
}
