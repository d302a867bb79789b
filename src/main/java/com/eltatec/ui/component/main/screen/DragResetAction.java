package com.eltatec.ui.component.main.screen;

import androidx.compose.animation.core.Animatable;
import androidx.compose.animation.core.AnimationVector2D;
import androidx.compose.animation.core.VectorConvertersKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.geometry.Offset;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

import com.dalbenex.eltatec.ui.component.main.screen.DragScaleSettleOnCancelKt;
import com.dalbenex.eltatec.ui.component.main.screen.DragScaleSettleOnReleaseKt;

/**
 * Reset after a drag. It clears both flags and the offset, cancels the tracked job unless
 * keepJobState is true, then launches in scope the settle of animatable back to 1: id 0 (drag
 * end) settles on release, any other id (drag cancel) on cancel.
 */
public final class DragResetAction implements Function0 {
    public final int $id;
    public final CoroutineScope scope;
    public final MutableState firstFlagState;
    public final MutableState secondFlagState;
    public final MutableState offsetState;
    public final MutableState keepJobState;
    public final MutableState jobState;
    public final Animatable animatable;

    public DragResetAction(CoroutineScope coroutineScope, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4, MutableState mutableState5, Animatable animatable, int i) {
        this.$id = i;
        this.scope = coroutineScope;
        this.firstFlagState = mutableState;
        this.secondFlagState = mutableState2;
        this.offsetState = mutableState3;
        this.keepJobState = mutableState4;
        this.jobState = mutableState5;
        this.animatable = animatable;
    }

    @Override
    public final Object invoke() {
        switch (this.$id) {
            case 0:
                {
                    this.firstFlagState.setValue(Boolean.FALSE);
                    this.secondFlagState.setValue(Boolean.FALSE);
                    // Offset.Unspecified (NaN, NaN), boxed through the converter Java can call, is
                    // distinct from Offset.Zero, so a cleared offset cannot be mistaken for a real
                    // position at the origin.
                    this.offsetState.setValue(VectorConvertersKt.getVectorConverter(Offset.Companion).getConvertFromVector().invoke(new AnimationVector2D(Float.NaN, Float.NaN)));
                    // The running job is cancelled unless it should be kept.
                    if (!((Boolean) this.keepJobState.getValue())) {
                        Job job = (Job) this.jobState.getValue();
                        // jobState may hold null when no job was stored. In that case there is
                        // nothing to cancel.
                        if (job != null) {
                            job.cancel(null);
                        }
                    }
                    BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2<CoroutineScope, Continuation<? super Unit>, Object>) (s, c) -> DragScaleSettleOnReleaseKt.settleDragScaleOnRelease(this.animatable, c));
                    return Unit.INSTANCE;
                }
            // Any id other than 0 lands here. It matches case 0 except for the settle it launches.
            default:
                {
                    this.firstFlagState.setValue(Boolean.FALSE);
                    this.secondFlagState.setValue(Boolean.FALSE);
                    this.offsetState.setValue(VectorConvertersKt.getVectorConverter(Offset.Companion).getConvertFromVector().invoke(new AnimationVector2D(Float.NaN, Float.NaN)));
                    if (!((Boolean) this.keepJobState.getValue())) {
                        Job job2 = (Job) this.jobState.getValue();
                        if (job2 != null) {
                            job2.cancel(null);
                        }
                    }
                    BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2<CoroutineScope, Continuation<? super Unit>, Object>) (s, c) -> DragScaleSettleOnCancelKt.settleDragScaleOnCancel(this.animatable, c));
                    return Unit.INSTANCE;
                }
        }
    }
}
