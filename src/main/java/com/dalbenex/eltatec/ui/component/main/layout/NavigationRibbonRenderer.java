/*
 * Restart lambda for RibbonFace that keeps every argument of the first call, the content slot
 * included, and replays them when Compose re-runs the scope. The only input taken from invoke is
 * the Composer.
 */
package com.dalbenex.eltatec.ui.component.main.layout;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Color;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class NavigationRibbonRenderer implements Function2 {
    public final boolean enabled;
    public final float elevation;
    public final boolean visible;
    public final Modifier modifier;
    /**
     * Held as a Color object rather than the raw long that AdaptiveRowRenderer keeps, and passed
     * on as is.
     */
    public final Color color;
    public final float width;
    public final boolean expanded;
    public final Function2 content;
    /**
     * Bit 0 is ORed in before the call, so a mask of 8 reaches updateChangedFlags as 9.
     */
    public final int changedFlags;
    /**
     * Passed to RibbonFace unchanged.
     */
    public final int defaultFlags;

    public NavigationRibbonRenderer(boolean enabled, float elevation, boolean visible, Modifier modifier, Color color,
            float width, boolean expanded, Function2 content, int changedFlags, int defaultFlags) {
        this.enabled = enabled;
        this.elevation = elevation;
        this.visible = visible;
        this.modifier = modifier;
        this.color = color;
        this.width = width;
        this.expanded = expanded;
        this.content = content;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    /**
     * A null Integer mask fails at getClass() with NullPointerException. The captured changedFlags
     * and defaultFlags are used instead.
     */
    @Override
    public final Object invoke(Object o, Object o1) {
        Composer composer = (Composer) o;
        ((Integer) o1).getClass();
        NavigationRibbonPresentationKt.RibbonFace(enabled, elevation, this.visible, modifier, color, width,
                expanded, content, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
        return Unit.INSTANCE;
    }
}
