/*
 * Replays a RouteCanvas call with its stored pages, modifier and packed long, under whatever
 * Composer invoke receives.
 */
package com.eltatec.ui.component.main.screen;

public final class ExperiencePagesComposable implements kotlin.jvm.functions.Function2 {
    public final java.util.List pages;
    public final androidx.compose.ui.Modifier modifier;
    public final long packedValue;
    public final int changedFlags;
    public ExperiencePagesComposable(java.util.List pages, androidx.compose.ui.Modifier modifier, long packedValue, int changedFlags) {
        super();
        this.pages = pages;
        this.modifier = modifier;
        this.packedValue = packedValue;
        this.changedFlags = changedFlags;
    }
    
    /**
     * The incoming change mask is not passed on. The changedFlags captured at construction are
     * used instead, with the low bit set before updateChangedFlags, and the function always
     * returns Unit.
     */
    @java.lang.Override()
    public final java.lang.Object invoke(java.lang.Object composerArg, java.lang.Object changedArg) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerArg;
        ((java.lang.Number)changedArg).intValue();
        ExperiencePagesKt.RouteCanvas(this.pages, this.modifier, this.packedValue, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return kotlin.Unit.INSTANCE;
    }
}
