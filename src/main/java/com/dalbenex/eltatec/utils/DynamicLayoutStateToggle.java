/*
 * Writes a fixed boolean into a Compose MutableState when invoked, so it can be handed out as a
 * no-argument callback that updates whatever reads that state.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.ProvidableCompositionLocal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Click-style callback on one MutableState. kind 0 sets it to true and kind 1 to false. Any other
 * kind sets false too.
 */
public final class DynamicLayoutStateToggle implements Function0 {
    public final int kind;
    public final MutableState state;

    /**
     * The state belongs to the caller; this class only writes to it.
     */
    public DynamicLayoutStateToggle(final MutableState $state, final int $kind) {
        this.kind = $kind;
        this.state = $state;
    }

    @Override
    public final Object invoke() {
        // Each call writes the same constant for its kind, so calling it twice does not flip the
        // state back.
        switch (this.kind) {
            case 0: {
                final ProvidableCompositionLocal<DynamicLayoutPlaybackContext> playbackLocal = DynamicLayoutRenderKt.getLocalDynamicLayoutPlaybackContext();
                this.state.setValue(true);
                return Unit.INSTANCE;
            }
            case 1: {
                final ProvidableCompositionLocal<DynamicLayoutPlaybackContext> playbackLocal = DynamicLayoutRenderKt.getLocalDynamicLayoutPlaybackContext();
                this.state.setValue(false);
                return Unit.INSTANCE;
            }
            default: {
                this.state.setValue(false);
                return Unit.INSTANCE;
            }
        }
    }
}
