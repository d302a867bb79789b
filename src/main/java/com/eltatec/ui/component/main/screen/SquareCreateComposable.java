/*
 * Holds every argument of one plainTextPreview call, including the confirm and cancel callbacks
 * and the minimum sizes, and replays it with the Composer handed to invoke.
 */
package com.eltatec.ui.component.main.screen;

public final class SquareCreateComposable implements kotlin.jvm.functions.Function2 {
    public final java.lang.String name;
    public final boolean enabled;
    public final java.lang.String subtitle;
    public final boolean selected;
    /**
     * minWidth and minHeight are passed through unchanged; no unit conversion happens here.
     */
    public final float minWidth;
    public final float minHeight;
    public final kotlin.jvm.functions.Function0 onConfirm;
    public final kotlin.jvm.functions.Function0 onCancel;
    /**
     * The change mask captured with the arguments; invoke sets its low bit and runs it through
     * updateChangedFlags instead of using the mask it receives.
     */
    public final int changedFlags;
    public SquareCreateComposable(java.lang.String name, boolean enabled, java.lang.String subtitle, boolean selected, float minWidth, float minHeight, kotlin.jvm.functions.Function0 onConfirm, kotlin.jvm.functions.Function0 onCancel, int changedFlags) {
        super();
        this.name = name;
        this.enabled = enabled;
        this.subtitle = subtitle;
        this.selected = selected;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
        this.changedFlags = changedFlags;
    }
    
    /**
     * Returns Unit after the call. The arguments go out in constructor order, so adding a
     * parameter means changing the constructor, the fields and this call together.
     */
    @java.lang.Override()
    public final java.lang.Object invoke(java.lang.Object composerArg, java.lang.Object changedArg) {
        androidx.compose.runtime.Composer composer = (androidx.compose.runtime.Composer)composerArg;
        ((java.lang.Number)changedArg).intValue();
        com.eltatec.ui.component.main.screen.SquareCreateScreenKt.plainTextPreview((java.lang.String)this.name, this.enabled, this.subtitle, this.selected, this.minWidth, this.minHeight, (kotlin.jvm.functions.Function0)this.onConfirm, (kotlin.jvm.functions.Function0)this.onCancel, composer, androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return kotlin.Unit.INSTANCE;
    }
}
