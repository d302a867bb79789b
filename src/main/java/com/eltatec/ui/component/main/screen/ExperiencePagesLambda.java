/*
 * Replays SummaryDottedDivider with the stored long value under the Composer passed to invoke.
 */
package com.eltatec.ui.component.main.screen;

public final class ExperiencePagesLambda implements kotlin.jvm.functions.Function2 {
    public final long value;
    public final int changedFlags;
    public ExperiencePagesLambda(long value, int changedFlags) {
        super();
        this.value = value;
        this.changedFlags = changedFlags;
    }
    
    /**
     * The second argument is read as a number, but only the captured changedFlags, with the low
     * bit set, reach the call; the result is always Unit.
     */
    @java.lang.Override()
    public final java.lang.Object invoke(java.lang.Object composerArg, java.lang.Object changedArg) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerArg;
        ((java.lang.Number)changedArg).intValue();
        ExperiencePagesKt.SummaryDottedDivider(this.value, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return kotlin.Unit.INSTANCE;
    }
}
