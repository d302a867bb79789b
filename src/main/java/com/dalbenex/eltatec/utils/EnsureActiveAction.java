/*
 * Wraps a coroutine context in a Function0 that, when invoked, throws CancellationException if
 * that context's Job is no longer active and otherwise returns Unit. kind selects between branches
 * that all perform the same check.
 */
package com.dalbenex.eltatec.utils;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.JobKt;

public final class EnsureActiveAction implements Function0 {
    public final CoroutineContext context;
    public final int kind;

    /**
     * Argument order is kind first, then context, the reverse of field declaration order.
     */
    public EnsureActiveAction(int kind, CoroutineContext coroutineContext) {
        this.kind = kind;
        this.context = coroutineContext;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Every branch calls ensureActive on the stored context; per kotlinx.coroutines, a context
        // with no Job passes the check without throwing.
        switch (this.kind) {
            case 0:
                HdrCompatibilityDecoder hdrCompatibilityDecoder = HdrCompatibilityDecoder.INSTANCE;
                JobKt.ensureActive(this.context);
                return Unit.INSTANCE;
            case 1:
                HdrCompatibilityDecoder hdrCompatibilityDecoder2 = HdrCompatibilityDecoder.INSTANCE;
                JobKt.ensureActive(this.context);
                return Unit.INSTANCE;
            case 2:
                HdrCompatibilityDecoder hdrCompatibilityDecoder3 = HdrCompatibilityDecoder.INSTANCE;
                JobKt.ensureActive(this.context);
                return Unit.INSTANCE;
            default:
                JobKt.ensureActive(this.context);
                return Unit.INSTANCE;
        }
    }
}
