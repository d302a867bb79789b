package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** The coroutines [ChatVoiceRecordStarter] launches. The press pulse grows from nothing to full. */
class ChatVoiceRecordPulse(
    private val pulse: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pulse.snapTo(0f)
        pulse.animateTo(1f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
    }
}

/** The time limit: once maxSeconds pass, elapsed stands at the limit and an error haptic plays. */
class ChatVoiceRecordTimeout(
    private val maxSeconds: Double,
    private val context: Context,
    private val elapsed: MutableState<Double>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay((maxSeconds * 1000).toLong())
        elapsed.value = maxSeconds
        performHaptic(context, FcHapticFeedback.Error)
    }
}
