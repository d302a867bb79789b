/*
 * Restart callback that redraws PlanetCheckinMarkerKt.PlanetCheckinBubble from eleven stored
 * fields plus the incoming Composer. The stored values are a title and subtitle, two flags, an
 * optional number, a Modifier, click and long-click callbacks, a nested composable and two flag
 * words. They go out in the same order they were captured.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PlanetCheckinBubbleComposable implements Function2 {
    public final String title;
    public final String subtitle;
    public final boolean firstFlag;
    /**
     * Boxed, so it may be null. It is forwarded as an Integer without unboxing, so a null reaches
     * PlanetCheckinBubble unchanged.
     */
    public final Integer number;
    public final boolean secondFlag;
    public final Modifier modifier;
    public final Function0 onClick;
    /**
     * Forwarded untouched; invoke never calls it itself.
     */
    public final Function2 content;
    public final Function0 onLongClick;
    public final int changedFlags;
    public final int defaultFlags;

    public PlanetCheckinBubbleComposable(String str, String str2, boolean z, Integer num, boolean z2, Modifier modifier, Function0 onClick, Function2 content, Function0 onLongClick, int i, int i2) {
        this.title = str;
        this.subtitle = str2;
        this.firstFlag = z;
        this.number = num;
        this.secondFlag = z2;
        this.modifier = modifier;
        this.onClick = onClick;
        this.content = content;
        this.onLongClick = onLongClick;
        this.changedFlags = i;
        this.defaultFlags = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The Integer is unboxed only to check its type, so a null or non-Integer throws before
        // anything is drawn.
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // The static read initializes PlanetCheckinMarkerKt before the call. The value is unused.
        // Bit 0 is forced on so the restarted call recomposes. defaultFlags pass through
        // untouched.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        PlanetCheckinMarkerKt.PlanetCheckinBubble(this.title, this.subtitle, this.firstFlag, this.number, this.secondFlag, this.modifier, this.onClick, this.content, this.onLongClick, composer, updateChangedFlags, this.defaultFlags);
        return Unit.INSTANCE;
    }
}
