/*
 * Turns a Function1 over an index into a no-argument action that passes the stored index.
 */
package com.eltatec.ui.component.main.screen;

public final class IndexCallbackThunk implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.functions.Function1 callback;
    public final int index;
    public final int mode;
    /**
     * The parameter order is index, mode, callback; mode decides only what invoke returns.
     */
    public IndexCallbackThunk(int index, int mode, kotlin.jvm.functions.Function1 callback) {
        super();
        this.mode = mode;
        this.callback = callback;
        this.index = index;
    }
    
    /**
     * Mode 0 returns TRUE after the callback, and every other mode returns Unit; the callback's
     * own result is discarded either way.
     */
    @java.lang.Override()
    public final java.lang.Object invoke() {
        switch (this.mode) {
            case 0: {
                this.callback.invoke(java.lang.Integer.valueOf(this.index));
                return java.lang.Boolean.TRUE;
            }
            default: {
                this.callback.invoke(java.lang.Integer.valueOf(this.index));
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
