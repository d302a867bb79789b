/*
 * When invoked, launches a coroutine in the stored scope that runs completeSlideUnlock with the
 * animatable, target offset, completion callback and offset state. invoke returns Unit right away,
 * without waiting for the slide to finish.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.animation.core.Animatable;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class SlideToUnlockLauncher implements Function0<Unit> {
    public final CoroutineScope scope;
    public final Animatable animatable;
    public final float targetOffset;
    public final Function0 onComplete;
    public final MutableState offsetState;

    public SlideToUnlockLauncher(float targetOffset, Animatable animatable, MutableState offsetState, Function0 onComplete, CoroutineScope scope) {
        this.scope = scope;
        this.animatable = animatable;
        this.targetOffset = targetOffset;
        this.onComplete = onComplete;
        this.offsetState = offsetState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        // The block reads the fields when the coroutine runs, not when invoke is called; they are
        // final, so the values stay fixed.
        Function2<CoroutineScope, Continuation<? super Unit>, Object> block = (scope, continuation) -> CompleteSlideUnlockKt.completeSlideUnlock(this.animatable, this.targetOffset, this.onComplete, this.offsetState, continuation);
        // Launched with an empty extra context and default start, so it is dispatched through the
        // scope's own context and is cancelled if that scope is cancelled.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
        return Unit.INSTANCE;
    }
}
