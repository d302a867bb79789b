/*
 * Captures one ArrowIconButton call (label, click callback, two colors, corner radius, border
 * width, padding, enabled) with its two flag words. invoke re-issues that call on the Composer it
 * is given.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ArrowIconButtonLambda implements Function2 {
    public final boolean enabled;
    public final Function0 onClick;
    public final String label;
    public final float cornerRadius;
    public final float padding;
    public final long containerColor;
    public final long contentColor;
    public final float borderWidth;
    public final int changedFlags;
    public final int changedFlags2;

    /**
     * Parameters come in the same order ArrowIconButton takes them in invoke, so a new argument
     * needs a matching position in both places.
     */
    public ArrowIconButtonLambda(String label, Function0 onClick, long containerColor, float cornerRadius, long contentColor, float borderWidth, float padding, boolean enabled, int changedFlags, int changedFlags2) {
        this.label = label;
        this.onClick = onClick;
        this.containerColor = containerColor;
        this.cornerRadius = cornerRadius;
        this.contentColor = contentColor;
        this.borderWidth = borderWidth;
        this.padding = padding;
        this.enabled = enabled;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // Forces re-execution through bit 0, as in the other button captures; changedFlags2 is
        // forwarded untouched.
        int changedInstance = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        ButtonUtilsKt.ArrowIconButton_dPGORm4(this.label, this.onClick, this.containerColor, this.cornerRadius, this.contentColor, this.borderWidth, this.padding, this.enabled, composer, changedInstance, this.changedFlags2);
        return Unit.INSTANCE;
    }
}
