/*
 * Restart block that re-runs the timeline row composable with the exact arguments of its earlier
 * call. The constructor captures the TimelineResponse, five display booleans, a spacing, the
 * MainViewModel, a Modifier, a content slot and two flag words; invoke adds the Composer supplied
 * by Compose and calls HomeScreenKt.TimelineItemRow_cJHQLPU.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.websocket.TimelineResponse;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.Regex;

public final class TimelineRowInvoker implements Function2 {
    public final TimelineResponse response;
    public final boolean showAvatar;
    public final boolean showReactions;
    public final boolean showComments;
    public final boolean highlighted;
    public final boolean expanded;
    public final float spacing;
    public final MainViewModel viewModel;
    public final Modifier modifier;
    public final Function2 content;
    public final int changedFlags;
    public final int extraFlags;

    public TimelineRowInvoker(TimelineResponse timelineResponse, boolean z, boolean z2, boolean z3, boolean z4, boolean z5, float f, MainViewModel mainViewModel, Modifier modifier, Function2 function2, int i, int i2) {
        this.response = timelineResponse;
        this.showAvatar = z;
        this.showReactions = z2;
        this.showComments = z3;
        this.highlighted = z4;
        this.expanded = z5;
        this.spacing = f;
        this.viewModel = mainViewModel;
        this.modifier = modifier;
        this.content = function2;
        this.changedFlags = i;
        this.extraFlags = i2;
    }

    @Override
    public final Object invoke(Object content, Object extraFlags) {
        int intValue = ((Integer) extraFlags).intValue();
        // The changed flags go through updateChangedFlags with the lowest bit set, while
        // extraFlags is passed unchanged; the argument order must match the target's parameter
        // list, since the five booleans are purely positional.
        HomeScreenKt.TimelineItemRow_cJHQLPU(this.response, this.showAvatar, this.showReactions, this.showComments, this.highlighted, this.expanded, this.spacing, this.viewModel, this.modifier, this.content, (Composer) content, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
        return Unit.INSTANCE;
    }
}
