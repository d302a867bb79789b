/*
 * Adapts a one-argument Boolean callback to a no-argument action: kind 0 calls it with false, any
 * other kind with true, and the action itself returns Unit.
 */
package com.dalbenex.eltatec.ui.component.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final /* synthetic */ class BooleanCallbackAction implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ Function1 callback;

    /**
     * key becomes kind, and only zero versus non-zero changes the result.
     */
    public /* synthetic */ BooleanCallbackAction(Function1 callback, int key) {
        this.kind = key;
        this.callback = callback;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.callback.invoke(Boolean.FALSE);
                return Unit.INSTANCE;
            default:
                this.callback.invoke(Boolean.TRUE);
                return Unit.INSTANCE;
        }
    }
}
