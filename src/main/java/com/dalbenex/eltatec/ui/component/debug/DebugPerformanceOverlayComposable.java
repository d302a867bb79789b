/*
 * Wraps a frame metrics snapshot and a change mask so that one of two debug overlay rows can be
 * drawn again when its scope recomposes. Kind 0 replays DebugFrameCadenceRow and any other kind
 * replays DebugCompactFrameMetricsRows, both given the same snapshot and the same adjusted mask.
 */
package com.dalbenex.eltatec.ui.component.debug;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class DebugPerformanceOverlayComposable implements Function2 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ DebugFrameMetricsSnapshot snapshot;
    public final /* synthetic */ int changed;

    public /* synthetic */ DebugPerformanceOverlayComposable(DebugFrameMetricsSnapshot snapshot, int changed, int kind) {
        this.kind = kind;
        this.snapshot = snapshot;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object rawComposer, Object rawFlags) {
        int kind = this.kind;
        Composer composer = (Composer) rawComposer;
        ((Integer) rawFlags).getClass();
        DebugFrameMetricsSnapshot snapshot = this.snapshot;
        switch (kind) {
            case 0:
                // changed is forwarded with the force bit set in both branches.
                DebugPerformanceOverlayKt.DebugFrameCadenceRow(snapshot, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                DebugPerformanceOverlayKt.DebugCompactFrameMetricsRows(snapshot, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
