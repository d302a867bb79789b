/*
 * Plays vibration patterns for FcHapticFeedback kinds and fires one when a Compose value changes.
 * HapticOnValueChange keeps the last seen value in a HapticValueTracker and calls performHaptic on
 * a change. performHaptic sends Selection and Impact to a strength-scaled click, gives RigidImpact
 * a full click with a fallback, and plays waveforms for the rest. Every path looks up the platform
 * vibrator first and returns quietly if there is none.
 */
package com.dalbenex.eltatec.utils

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.eltatec.ui.component.main.screen.VibrationHelper
import com.eltatec.ui.component.main.screen.WindowEffectUtils

@Composable
fun <T> HapticOnValueChange(
    value: T,
    feedback: FcHapticFeedback,
    key: Any? = Unit,
    enabled: Boolean = true,
    condition: (previous: T, current: T) -> Boolean = { previous, current -> previous != current },
) {
    val context = LocalContext.current
    // The tracker is recreated with the current value when key changes, so the first run after a
    // key change sees no change and stays silent.
    val tracker = remember(key) { HapticValueTracker(value) }

    // The tracker is updated even while disabled, so changes made then do not fire once enabled
    // turns true again.
    LaunchedEffect(value, key, enabled) {
        val old = tracker.value
        tracker.value = value
        // The old != value check comes first, so a custom condition can only narrow which changes
        // fire.
        if (old != value && condition(old, value) && enabled) {
            performHaptic(context, feedback)
        }
    }
}

/** A click at [strength] (0 to 1): a scaled click primitive where supported, else the plain click effect. */
private fun performHapticWithStrength(context: Context, strength: Float) {
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    } ?: return
    if (!vibrator.hasVibrator()) return
    // Only the composed primitive uses strength; the Q-to-R path plays the shared click effect
    // unscaled.
    val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK)) {
        VibrationEffect.startComposition().addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, strength).compose()
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        WindowEffectUtils.clickEffect()
    } else {
        // Scales strength to the 1..255 amplitude range: 0.2 gives 51 and 0.5 gives 127. Zero is
        // lifted to 1 because createOneShot rejects an amplitude of 0.
        VibrationEffect.createOneShot(10, (strength * 255).toInt().coerceIn(1, 255))
    }
    vibrateWithUsage(vibrator, effect)
}

fun performHaptic(context: Context, feedback: FcHapticFeedback) {
    if (feedback == FcHapticFeedback.Selection) {
        performHapticWithStrength(context, 0.2f)
        return
    }
    if (feedback == FcHapticFeedback.Impact) {
        performHapticWithStrength(context, 0.5f)
        return
    }

    if (feedback == FcHapticFeedback.RigidImpact) {
        // Only this kind checks the system haptic setting; a missing setting counts as on (default
        // 1).
        if (Settings.System.getInt(context.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0) return
        
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        
        if (vibrator == null || !vibrator.hasVibrator()) return
        
        try {
            // Builds a composed click at default scale. If building or playing it throws a
            // RuntimeException, the catch retries once with the plain click effect on Q and later,
            // and ignores a second failure.
            val effect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && vibrator.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK)) {
                VibrationEffect.startComposition()
                    .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK)
                    .compose()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WindowEffectUtils.clickEffect()
            } else {
                VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE)
            }
            vibrateWithUsage(vibrator, effect)
        } catch (_: RuntimeException) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    vibrateWithUsage(vibrator, WindowEffectUtils.clickEffect())
                }
            } catch (_: RuntimeException) {
                // Ignore
            }
        }
        return
    }
    
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    } ?: return
    
    if (!vibrator.hasVibrator()) return

    // Selection, Impact and RigidImpact return above, so their branches here do nothing.
    when (feedback) {
        FcHapticFeedback.Selection -> Unit
        FcHapticFeedback.Impact -> Unit
        FcHapticFeedback.RigidImpact -> Unit
        // Repeat index -1 plays once. With amplitudes, this is 20 ms at 110, 70 ms off, then 35 ms
        // at 180. Without them, the timings alternate off and on from a 0 ms start, giving the
        // same two pulses at default strength.
        FcHapticFeedback.Success -> vibrator.vibrate(
            if (vibrator.hasAmplitudeControl()) {
                VibrationEffect.createWaveform(
                    longArrayOf(0, 20, 70, 35),
                    intArrayOf(0, 110, 0, 180),
                    -1,
                )
            } else {
                VibrationEffect.createWaveform(longArrayOf(0, 20, 70, 35), -1)
            },
        )
        // Three pulses of 30, 30 and 45 ms, separated by 45 ms gaps, with the last one strongest
        // at 230.
        FcHapticFeedback.Error -> vibrator.vibrate(
            if (vibrator.hasAmplitudeControl()) {
                VibrationEffect.createWaveform(
                    longArrayOf(0, 30, 45, 30, 45, 45),
                    intArrayOf(0, 180, 0, 180, 0, 230),
                    -1,
                )
            } else {
                VibrationEffect.createWaveform(longArrayOf(0, 30, 45, 30, 45, 45), -1)
            },
        )
        // Amplitude climbs 25, 50, 80, 110, 140 over five back-to-back segments, about 170 ms in
        // total; without amplitude control, a single 50 ms pulse is used.
        FcHapticFeedback.Celebration -> vibrator.vibrate(
            if (vibrator.hasAmplitudeControl()) {
                VibrationEffect.createWaveform(
                    longArrayOf(0, 30, 30, 30, 30, 50),
                    intArrayOf(0, 25, 50, 80, 110, 140),
                    -1,
                )
            } else {
                VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
            },
        )
    }
}

/**
 * Vibrates with touch attributes on Android 13+ and sonification audio attributes on older versions.
 */
fun vibrateWithUsage(vibrator: Vibrator, effect: VibrationEffect) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        vibrator.vibrate(effect, VibrationHelper.withUsage(VibrationHelper.createAttributesBuilder()).build())
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(
            effect,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
    }
}
