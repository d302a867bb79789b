package com.dalbenex.eltatec.utils;

import androidx.compose.animation.core.Animatable;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/**
 * Callback that hands a new block to the captured scope. The block holds animatable, targetOffset,
 * onComplete and offsetState.
 */
public final class SlideToUnlockLauncher implements Function0 {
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
    public final Object invoke() {
        // A fresh block is built on every call, so each invocation hands over its own instance.
        // The trailing null leaves it without a continuation.
        ExtensionUtilsKt$SlideToUnlockButton$2$2$3$1$1 block = new ExtensionUtilsKt$SlideToUnlockButton$2$2$3$1$1(this.animatable, this.targetOffset, this.onComplete, this.offsetState, null);
        BuildersKt.c(this.scope, null, null, block, 3);
        return Unit.a;
    }
}
