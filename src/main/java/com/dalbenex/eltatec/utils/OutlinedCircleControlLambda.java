/*
 * Captures one OutlinedCircleControl call (icon, description, tint, click callback, modifier,
 * border width) with two flag words. invoke replays it on a given Composer.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class OutlinedCircleControlLambda implements Function2 {
    public final ImageVector icon;
    /**
     * A packed Compose color held as a long.
     */
    public final long tint;
    public final Modifier modifier;
    public final Function0 onClick;
    public final String contentDescription;
    public final float borderWidth;
    public final int changedFlags;
    public final int changedFlags2;

    /**
     * Argument order matches the call in invoke; keep both aligned when changing the composable's
     * signature.
     */
    public OutlinedCircleControlLambda(ImageVector icon, String contentDescription, long tint, Function0 onClick, Modifier modifier, float borderWidth, int changedFlags, int changedFlags2) {
        this.icon = icon;
        this.contentDescription = contentDescription;
        this.tint = tint;
        this.onClick = onClick;
        this.modifier = modifier;
        this.borderWidth = borderWidth;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // Bit 0 is set before adjustment so the body runs instead of skipping; e.g. stored 2
        // becomes 3. changedFlags2 goes through raw.
        int changedInstance = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        ButtonUtilsKt.OutlinedCircleControl_wC_cr3g(this.icon, this.contentDescription, this.tint, this.onClick, this.modifier, this.borderWidth, composer, changedInstance, this.changedFlags2);
        return Unit.INSTANCE;
    }
}
