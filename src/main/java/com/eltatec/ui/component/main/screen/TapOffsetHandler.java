/*
 * Handles the start of a press at a given offset. Unless a gesture is already in progress, it
 * resets the press, drag and long-press state, records the start point and launches
 * animateDragLift in the given scope. The MutableStates are passed in, so every change here is
 * visible to other code holding them, including the launched animation.
 */
package com.eltatec.ui.component.main.screen;

public final class TapOffsetHandler implements kotlin.jvm.functions.Function1 {
    public final kotlinx.coroutines.CoroutineScope scope;
    public final androidx.compose.runtime.MutableState inProgress;
    public final androidx.compose.runtime.MutableState isPressed;
    public final androidx.compose.runtime.MutableState isDragging;
    public final androidx.compose.runtime.MutableState wasLongPressed;
    public final androidx.compose.runtime.MutableState startOffset;
    public final androidx.compose.runtime.MutableState currentOffset;
    /**
     * Holds the Job of the last launched animation, or null.
     */
    public final androidx.compose.runtime.MutableState job;
    public final androidx.compose.animation.core.Animatable animatable;
    public TapOffsetHandler(kotlinx.coroutines.CoroutineScope scope, androidx.compose.runtime.MutableState inProgress, androidx.compose.runtime.MutableState isPressed, androidx.compose.runtime.MutableState isDragging, androidx.compose.runtime.MutableState wasLongPressed, androidx.compose.runtime.MutableState startOffset, androidx.compose.runtime.MutableState currentOffset, androidx.compose.runtime.MutableState job, androidx.compose.animation.core.Animatable animatable) {
        super();
        this.scope = scope;
        this.inProgress = inProgress;
        this.isPressed = isPressed;
        this.isDragging = isDragging;
        this.wasLongPressed = wasLongPressed;
        this.startOffset = startOffset;
        this.currentOffset = currentOffset;
        this.job = job;
        this.animatable = animatable;
    }
    
    @java.lang.Override()
    public final java.lang.Object invoke(java.lang.Object obj) {
        androidx.compose.ui.geometry.Offset offset = (androidx.compose.ui.geometry.Offset) obj;
        // While inProgress is true, a new press changes nothing and returns at once.
        if (((java.lang.Boolean) this.inProgress.getValue()).booleanValue()) {
            return kotlin.Unit.INSTANCE;
        }
        this.isPressed.setValue(java.lang.Boolean.TRUE);
        this.isDragging.setValue(java.lang.Boolean.FALSE);
        this.wasLongPressed.setValue(java.lang.Boolean.FALSE);
        this.startOffset.setValue(offset);
        // currentOffset becomes the Offset with both coordinates NaN, which Compose treats as
        // unspecified, so no move is recorded yet for this press.
        this.currentOffset.setValue(androidx.compose.animation.core.VectorConvertersKt.getVectorConverter(androidx.compose.ui.geometry.Offset.Companion).getConvertFromVector().invoke(new androidx.compose.animation.core.AnimationVector2D(java.lang.Float.NaN, java.lang.Float.NaN)));
        // Cancelling the previous job first means at most one animateDragLift from this handler
        // works on these states at a time.
        kotlinx.coroutines.Job currentJob = (kotlinx.coroutines.Job) this.job.getValue();
        if (currentJob != null) {
            currentJob.cancel((java.util.concurrent.CancellationException) null);
        }
        // The new job is stored so that the next press can cancel it; the launch uses the scope's
        // own context and is scheduled at once.
        this.job.setValue(kotlinx.coroutines.BuildersKt.launch(this.scope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, (kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<? super kotlin.Unit>, java.lang.Object>) (s, c) -> com.dalbenex.eltatec.ui.component.main.screen.DragLiftAnimationKt.animateDragLift(this.animatable, this.startOffset, this.currentOffset, this.wasLongPressed, c)));
        return kotlin.Unit.INSTANCE;
    }
}
