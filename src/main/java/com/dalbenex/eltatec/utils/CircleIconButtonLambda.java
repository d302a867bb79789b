/*
 * Captures one CircleIconButton call: icon, description, click callback, tint, icon size,
 * background, padding, elevation, border width and two flag words. invoke replays that call on a
 * supplied Composer, using the stored flags instead of the Integer it receives.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class CircleIconButtonLambda implements Function2 {
    public final ImageVector icon;
    /**
     * Colors are kept as raw long values, the form a Compose Color takes on the JVM, and are
     * passed on without conversion.
     */
    public final long tint;
    public final Function0 onClick;
    public final float iconSize;
    public final String contentDescription;
    public final long backgroundColor;
    public final float elevation;
    public final float padding;
    public final float borderWidth;
    public final int changedFlags;
    public final int changedFlags2;

    /**
     * Argument order matches the CircleIconButton call in invoke, so new parameters must be added
     * at the same position in both.
     */
    public CircleIconButtonLambda(ImageVector icon, String contentDescription, Function0 onClick, long tint, float iconSize, long backgroundColor, float padding, float elevation, float borderWidth, int changedFlags, int changedFlags2) {
        this.icon = icon;
        this.contentDescription = contentDescription;
        this.onClick = onClick;
        this.tint = tint;
        this.iconSize = iconSize;
        this.backgroundColor = backgroundColor;
        this.padding = padding;
        this.elevation = elevation;
        this.borderWidth = borderWidth;
        this.changedFlags = changedFlags;
        this.changedFlags2 = changedFlags2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // Setting bit 0 before updateChangedFlags asks the composable to run rather than skip;
        // e.g. stored 4 becomes 5 before the adjustment.
        int changedInstance = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        ButtonUtilsKt.CircleIconButton_9wVkZ5k(this.icon, this.contentDescription, this.onClick, this.tint, this.iconSize, this.backgroundColor, this.padding, this.elevation, this.borderWidth, composer, changedInstance, this.changedFlags2);
        return Unit.INSTANCE;
    }
}
