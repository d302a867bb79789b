/*
 * Runs when a chat voice recording starts. It marks recording as active and, only if the press is
 * still held, launches a pulse animation coroutine and plays an impact haptic. It then launches a
 * timeout coroutine when the view model reports a positive maximum voice length and stores that
 * Job in the timeoutJob state.
 */
package com.dalbenex.eltatec.ui.component.chat;

import android.content.Context;

import androidx.compose.animation.core.Animatable;
import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.utils.FcHapticFeedback;
import com.dalbenex.eltatec.utils.HapticUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

public final class ChatVoiceRecordStarter implements Function0 {
    public final CoroutineScope scope;
    public final Context context;
    public final ChatViewModel viewModel;
    /**
     * States shared with the calling button: this class writes isRecording, hasStarted and
     * timeoutJob, reads isPressed, and hands elapsed to the timeout coroutine.
     */
    public final MutableState isRecording;
    public final MutableState isPressed;
    public final MutableState hasStarted;
    public final Animatable pulseAnimation;
    public final MutableState elapsed;
    public final MutableState timeoutJob;

    public ChatVoiceRecordStarter(CoroutineScope coroutineScope, Context context, ChatViewModel chatViewModel, MutableState isRecording, MutableState isPressed, MutableState hasStarted, Animatable pulseAnimation, MutableState elapsed, MutableState timeoutJob) {
        this.scope = coroutineScope;
        this.context = context;
        this.viewModel = chatViewModel;
        this.isRecording = isRecording;
        this.isPressed = isPressed;
        this.hasStarted = hasStarted;
        this.pulseAnimation = pulseAnimation;
        this.elapsed = elapsed;
        this.timeoutJob = timeoutJob;
    }

    @Override
    public final Object invoke() {
        // isRecording is set before the press check, so it becomes true even when the press has
        // already ended.
        isRecording.setValue(Boolean.TRUE);
        // Comparing against Boolean.TRUE treats a null value the same as false.
        boolean pressed = Boolean.TRUE.equals(this.isPressed.getValue());
        if (pressed) {
            hasStarted.setValue(Boolean.TRUE);
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ChatVoiceRecordPulse(this.pulseAnimation));
            HapticUtilsKt.performHaptic(context, FcHapticFeedback.Impact);
        }

        // Schedule the automatic stop once the maximum voice message length is known.
        Double maxSec = viewModel.getVoiceMessageMaxSeconds();
        // A null, zero or negative limit schedules nothing; e.g. 60.0 launches a timeout, while
        // 0.0 launches none and leaves timeoutJob as it was.
        if (maxSec != null && maxSec.doubleValue() > 0.0) {
            // Both coroutines start at once in the given scope with no extra context, so they end
            // when that scope is cancelled.
            Job job = BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ChatVoiceRecordTimeout(maxSec, this.context, this.elapsed));
            this.timeoutJob.setValue(job);
        }

        return Unit.INSTANCE;
    }
}
