/*
 * Restart lambda for two composables that each take only the main view model: kind 0 re-runs
 * FrontendClientStateReporter and any other kind re-runs PlaybackRibbonActions from the adventure
 * summary screen. Both receive the stored changedFlags with the lowest bit set, passed through
 * updateChangedFlags.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.screen.playback.AdventureSummaryScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class MainRibbonContent implements Function2 {
    public final int kind;
    public final MainViewModel mainViewModel;
    public final int changedFlags;

    public MainRibbonContent(MainViewModel mainViewModel, int changedFlags, int kind) {
        this.kind = kind;
        this.mainViewModel = mainViewModel;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerObject, Object changed) {
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        // kind is fixed at construction, so one instance always re-runs the same composable.
        switch (this.kind) {
            case 0:
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                FrontendClientStateReporterKt.FrontendClientStateReporter(this.mainViewModel, composer, updateChangedFlags);
                return Unit.INSTANCE;
            default:
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                AdventureSummaryScreenKt.PlaybackRibbonActions(this.mainViewModel, composer, updateChangedFlags2);
                return Unit.INSTANCE;
        }
    }
}
