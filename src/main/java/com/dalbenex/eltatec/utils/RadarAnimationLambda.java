/*
 * Stores the arguments of one RadarAnimation call and replays them with a Composer when Compose
 * restarts that scope. changedFlags gets bit 0 set and goes through updateChangedFlags, while
 * extraFlags passes unchanged.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RadarAnimationLambda implements Function2 {
    public final Modifier modifier;
    public final long color;
    public final int count;
    public final float size;
    public final float spacing;
    public final int segments;
    public final int changedFlags;
    public final int extraFlags;

    /**
     * Parameters fill the fields by position, not by name: modifier, color, count, size, spacing
     * and segments in turn, then changedFlags and extraFlags.
     */
    public RadarAnimationLambda(final Modifier $color, final long $count, final int $size, final float $spacing, final float $segments, final int $changed, final int $extraFlags, final int $radarPath) {
        this.modifier = $color;
        this.color = $count;
        this.count = $size;
        this.size = $spacing;
        this.spacing = $segments;
        this.segments = $changed;
        this.changedFlags = $extraFlags;
        this.extraFlags = $radarPath;
    }

    @Override
    public final Object invoke(final Object p0, final Object p1) {
        // The first invoke argument must be a Composer; the second is not read.
        RadarAnimationKt.RadarAnimation_KsQRdP4(this.modifier, this.color, this.count, this.size, this.spacing, this.segments, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 0x1), this.extraFlags);
        return Unit.INSTANCE;
    }
}
