/*
 * Closes a visible flag, then either fires the export callback held on the playback UI state or
 * flips the state's static display flag, all as a no-argument callback. The export callback it
 * fires is whatever was last set through setOnExport, such as the saving PlaybackSaveAction that
 * the installing PlaybackSaveAction registers.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlaybackControlAction implements Function0 {
    // 0 triggers the save action, otherwise toggles the static display.
    public final int kind;
    public final PlaybackUiState uiState;
    public final MutableState visibleState;

    public PlaybackControlAction(PlaybackUiState playbackUiState, MutableState mutableState, int kind) {
        this.kind = kind;
        this.uiState = playbackUiState;
        this.visibleState = mutableState;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        PlaybackUiState playbackUiState = this.uiState;
        switch (kind) {
            case 0:
                // Both branches clear visibleState before touching the UI state, and a null
                // uiState skips only that second step.
                AdventureSummaryScreenKt.setBooleanState(this.visibleState, false);
                if (playbackUiState != null) {
                    Function0 save = playbackUiState.getOnExport();
                    if (save != null) {
                        // A UI state with no export callback set means nothing is saved and the
                        // call still returns normally.
                        save.invoke();
                    }
                }
                return Unit.INSTANCE;
            default:
                AdventureSummaryScreenKt.setBooleanState(this.visibleState, false);
                if (playbackUiState != null) {
                    playbackUiState.setShowStatic(!playbackUiState.getShowStatic());
                }
                return Unit.INSTANCE;
        }
    }
}
