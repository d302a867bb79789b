/*
 * Captures every argument of a TimelineScreen call, including the nested content lambda and the
 * modifier, and replays them when Compose invokes it with a composer. Only changed is altered on
 * the way through: its lowest bit is set and it passes through updateChangedFlags. defaults and
 * the ten other values go through as stored.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TimelineScreenContent implements Function2 {
    public final List events;
    public final float timelineIndentationWidthDp;
    public final boolean showingRowIndicator;
    public final boolean loading;
    public final boolean autoFit;
    public final String rowToBeBolded;
    /**
     * Nested composable content, stored as a two-argument function and handed on uncalled; this
     * class never invokes it.
     */
    public final Function2 timelineContent;
    public final float bottom;
    public final float zoomScaleFactor;
    public final Modifier modifier;
    public final int changed;
    public final int defaults;

    /**
     * Parameters are stored in the order TimelineScreen takes them, so invoke passes them through
     * by position.
     */
    public TimelineScreenContent(List events, float timelineIndentationWidthDp, boolean showingRowIndicator, boolean loading, boolean autoFit, String rowToBeBolded, Function2 timelineContent, float bottom, float zoomScaleFactor, Modifier modifier, int changed, int defaults) {
        this.events = events;
        this.timelineIndentationWidthDp = timelineIndentationWidthDp;
        this.showingRowIndicator = showingRowIndicator;
        this.loading = loading;
        this.autoFit = autoFit;
        this.rowToBeBolded = rowToBeBolded;
        this.timelineContent = timelineContent;
        this.bottom = bottom;
        this.zoomScaleFactor = zoomScaleFactor;
        this.modifier = modifier;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object changedFlagsInt) {
        Composer composer2 = (Composer) composer;
        ((Integer) changedFlagsInt).intValue();
        List events = this.events;
        float timelineIndentationWidthDp = this.timelineIndentationWidthDp;
        boolean showingRowIndicator = this.showingRowIndicator;
        boolean loading = this.loading;
        boolean autoFit = this.autoFit;
        String rowToBeBolded = this.rowToBeBolded;
        Function2 timelineContent = this.timelineContent;
        float bottom = this.bottom;
        float zoomScaleFactor = this.zoomScaleFactor;
        Modifier modifier = this.modifier;
        // For example, a stored changed of 0x10 is sent as updateChangedFlags(0x11).
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        HomeScreenKt.TimelineScreen_J0vdD74(events, timelineIndentationWidthDp, showingRowIndicator, loading, autoFit, rowToBeBolded, timelineContent, bottom, zoomScaleFactor, modifier, composer2, updatedFlags, this.defaults);
        return Unit.INSTANCE;
    }
}
