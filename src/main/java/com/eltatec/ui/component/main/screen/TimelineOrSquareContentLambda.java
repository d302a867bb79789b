/*
 * Re-invokes one of two composables from values captured at construction, in the (Composer, Int)
 * shape Compose uses to restart a scope. The constructor chosen fixes the variant. A
 * TimelineResponse first argument gives 0 and drives TimelineLeadingView, and a
 * SquarePackingCoordinator gives 1 and drives ObserveSquareReadingRestart. Three fields typed
 * Object carry different types per variant and are cast back in invoke, so each must keep the type
 * its constructor stored.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.foundation.pager.PagerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.websocket.TimelineResponse;
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentStore;

import kotlin.jvm.functions.Function2;

public final class TimelineOrSquareContentLambda implements Function2 {
    // 0: timeline leading view, 1: square reading restart observer.
    public final int variant;
    public final Object renderTarget;
    public final boolean active;
    /**
     * Holds the name String in variant 0 and the PagerState in variant 1.
     */
    public final Object name;
    /**
     * Holds the notification request key String in variant 0 and the UnifiedContentStore in
     * variant 1.
     */
    public final Object notificationRequestKey;
    /**
     * Passed as the fifth argument in both variants, right after active.
     */
    public final boolean shouldShowNameHint;
    public final int changed;

    public TimelineOrSquareContentLambda(TimelineResponse renderTarget, boolean active, String name,
            String notificationRequestKey, boolean shouldShowNameHint, int changed) {
        this.variant = 0;
        this.renderTarget = renderTarget;
        this.active = active;
        this.name = name;
        this.notificationRequestKey = notificationRequestKey;
        this.shouldShowNameHint = shouldShowNameHint;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (variant) {
            case 0:
                {
                    TimelineResponse timeline = (TimelineResponse) this.renderTarget;
                    String nameText = (String) this.name;
                    String requestKey = (String) this.notificationRequestKey;
                    Composer composer = (Composer) composerArg;
                    // changed is passed with bit 0 forced so the restarted call does not skip.
                    HomeScreenKt.TimelineLeadingView(timeline, active, nameText, requestKey,
                            this.shouldShowNameHint, composer, changed | 1);
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    SquarePackingCoordinator coordinator = (SquarePackingCoordinator) this.renderTarget;
                    PagerState pagerState = (PagerState) this.name;
                    UnifiedContentStore contentStore = (UnifiedContentStore) this.notificationRequestKey;
                    Composer composer = (Composer) composerArg;
                    SquareScreenKt.ObserveSquareReadingRestart(coordinator, pagerState, contentStore, active,
                            this.shouldShowNameHint, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                    return kotlin.Unit.INSTANCE;
                }
        }
    }

    /**
     * The pager state and content store go into the name and notificationRequestKey fields. active
     * comes after them here rather than second.
     */
    public TimelineOrSquareContentLambda(SquarePackingCoordinator renderTarget, PagerState name,
            UnifiedContentStore notificationRequestKey, boolean active, boolean shouldShowNameHint, int changed) {
        this.variant = 1;
        this.renderTarget = renderTarget;
        this.name = name;
        this.notificationRequestKey = notificationRequestKey;
        this.active = active;
        this.shouldShowNameHint = shouldShowNameHint;
        this.changed = changed;
    }
}
