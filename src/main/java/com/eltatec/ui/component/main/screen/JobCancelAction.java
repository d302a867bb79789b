/*
 * Action that cancels the coroutine Job held in a stored CoroutineContext when invoked. Every kind
 * does the same thing, passing a null cause so the cancellation carries no custom exception, and
 * returns Unit.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.JobKt;

public final class JobCancelAction implements Function0 {
    public final int kind;
    public final CoroutineContext context;

    public JobCancelAction(int i, CoroutineContext coroutineContext) {
        this.kind = i;
        this.context = coroutineContext;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // Cancelling through the context reaches the Job element inside it, so the
                // children of that Job are cancelled with it.
                JobKt.cancel(this.context, (java.util.concurrent.CancellationException) null);
                return Unit.INSTANCE;
            case 1:
                JobKt.cancel(this.context, (java.util.concurrent.CancellationException) null);
                return Unit.INSTANCE;
            case 2:
                JobKt.cancel(this.context, (java.util.concurrent.CancellationException) null);
                return Unit.INSTANCE;
            default:
                JobKt.cancel(this.context, (java.util.concurrent.CancellationException) null);
                return Unit.INSTANCE;
        }
    }
}
