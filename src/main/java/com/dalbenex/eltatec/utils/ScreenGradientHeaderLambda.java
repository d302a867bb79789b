/*
 * Replays one ScreenWithGradientHeader call when Compose restarts the scope. It passes the stored
 * alpha, background, divider switch, and header and content lambdas. Only changedFlags is altered:
 * bit 0 is set before updateChangedFlags, and extraFlags goes through as stored.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

public final class ScreenGradientHeaderLambda implements Function2 {
    public final float alpha;
    public final long background;
    public final boolean hasDivider;
    /**
     * header and content are kept by reference, so the restarted call receives the same lambda
     * objects as the first call.
     */
    public final Function2 header;
    public final Function4 content;
    public final int changedFlags;
    public final int extraFlags;

    public ScreenGradientHeaderLambda(final float $alpha, final long $background, final boolean $hasDivider, final Function2 $header, final Function4 $content, final int $changed, final int $extraFlags) {
        this.alpha = $alpha;
        this.background = $background;
        this.hasDivider = $hasDivider;
        this.header = $header;
        this.content = $content;
        this.changedFlags = $changed;
        this.extraFlags = $extraFlags;
    }

    @Override
    public final Object invoke(final Object p0, final Object p1) {
        // The first argument must be the Composer; the second is ignored.
        ScreenLayoutComponentsKt.ScreenWithGradientHeader_ZHrjRmQ(this.alpha, this.background, this.hasDivider, this.header, this.content, (Composer)p0, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 0x1), this.extraFlags);
        return Unit.INSTANCE;
    }
}
