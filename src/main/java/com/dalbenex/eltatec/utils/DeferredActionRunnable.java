/*
 * Bundles six deferred actions behind one Function0, picked by kind, each using the two stored
 * objects. Kind 0 launches a slide-offset reset, kind 1 removes an overlay TextView, and kind 2
 * switches the playing video URL. Kind 3 detaches a layout listener, kind 4 inserts an image row
 * into MediaStore, and any other kind checks cancellation and a condition. Each kind expects
 * specific types in first and second.
 */
package com.dalbenex.eltatec.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.compose.animation.core.Animatable;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.JobKt;

public final class DeferredActionRunnable implements Function0 {
    /**
     * Typed only by kind; a mismatched pair only fails with ClassCastException when invoke runs,
     * not at construction.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    public DeferredActionRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                CoroutineScope coroutineScope = (CoroutineScope) first;
                Animatable animatable = (Animatable) second;
                // The reset runs as a new coroutine in the captured scope; invoke returns before
                // the animation finishes, and cancelling the scope cancels the reset.
                Function2<CoroutineScope, Continuation<? super Unit>, Object> block = (scope, continuation) -> ResetSlideOffsetKt.resetSlideOffset(animatable, continuation);
                BuildersKt.launch(coroutineScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, block);
                return Unit.INSTANCE;
            case 1:
                WindowManager windowManager = (WindowManager) first;
                TextView textView = (TextView) second;
                AppFeedback appFeedback = AppFeedback.INSTANCE;
                // Removes the view synchronously, so it is gone from the window when invoke
                // returns; the TextView must still be attached to this WindowManager.
                windowManager.removeViewImmediate(textView);
                return Unit.INSTANCE;
            case 2:
                DynamicLayoutPlaybackContext dynamicLayoutPlaybackContext = (DynamicLayoutPlaybackContext) first;
                DynamicLayoutNode.Video video = (DynamicLayoutNode.Video) second;
                // The playback context's URL callback runs first, then the same URL is recorded as
                // active in VideoPlaybackCoordinator, keeping both in step.
                dynamicLayoutPlaybackContext.getUpdatePlayUrl().invoke(video.getVideoUrl());
                VideoPlaybackCoordinator.INSTANCE.setActiveUrl(video.getVideoUrl());
                return Unit.INSTANCE;
            case 3:
                ViewTreeObserver observer = (ViewTreeObserver) first;
                GlobalLayoutStateListener listener = (GlobalLayoutStateListener) second;
                // Detaches a GlobalLayoutStateListener so the keyboard state stops updating once
                // this action runs.
                observer.removeOnGlobalLayoutListener(listener);
                return Unit.INSTANCE;
            case 4:
                ContentResolver imageResolver = (ContentResolver) first;
                ContentValues imageValues = (ContentValues) second;
                // Unlike the other kinds, this returns the inserted row's Uri rather than Unit;
                // ContentResolver.insert can also return null.
                return imageResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues);
            default:
                CoroutineContext context = (CoroutineContext) first;
                Function0 condition = (Function0) second;
                // Throws CancellationException if the context's Job is cancelled, before the
                // condition is even evaluated.
                JobKt.ensureActive(context);
                if (((Boolean) condition.invoke()).booleanValue()) {
                    return Unit.INSTANCE;
                }
                // A false condition ends here; e.g. a condition returning false on an active job
                // throws IllegalStateException with this message.
                throw new IllegalStateException("Check failed.");
        }
    }
}
