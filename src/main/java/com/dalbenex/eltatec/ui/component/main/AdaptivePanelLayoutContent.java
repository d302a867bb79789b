/*
 * Restart callback for a composable: when invoked with a Composer, it calls
 * AdaptiveActivityPanelLayoutKt.AdaptiveActivityPanelLayout_8V94_ZQ again with the panel flag,
 * container color, column state, change callback and both content slots captured at construction.
 * The second argument is unboxed but not used; the flags passed on come from the captured changed
 * value instead.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class AdaptivePanelLayoutContent implements Function2 {

    public final ActivityPanelColumnState columnState;

    public final Function1 onColumnStateChange;

    public final long containerColor;

    public final Function2 content;

    public final Function2 sideContent;

    /**
     * Changed-flags bitmask from the first call of the layout; every restart reuses it.
     */
    public final int changed;

    public final boolean showPanel;

    public AdaptivePanelLayoutContent(boolean showPanel, long containerColor, ActivityPanelColumnState activityPanelColumnState, Function1 function1, Function2 function2,
                                      Function2 function22, int changed) {
        this.showPanel = showPanel;
        this.containerColor = containerColor;
        this.columnState = activityPanelColumnState;
        this.onColumnStateChange = function1;
        this.content = function2;
        this.sideContent = function22;
        this.changed = changed;
    }

    /**
     * Both arguments arrive as Object: the first is cast to Composer, and the second must be an
     * Integer or the unboxing throws.
     */
    @Override
    public final Object invoke(Object obj, Object flagsArg) {
        Composer composer = (Composer)obj;

        ((Integer)flagsArg).intValue();

        ProvidableCompositionLocal<Boolean> localActivityPanelIsColumn = AdaptiveActivityPanelLayoutKt.getLocalActivityPanelIsColumn();
        // ORs bit 0 into the captured flags and lets updateChangedFlags normalize them, the usual
        // step when a Compose restart lambda re-enters its composable.
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);

        AdaptiveActivityPanelLayoutKt.AdaptiveActivityPanelLayout_8V94_ZQ(this.showPanel, this.containerColor, this.columnState, this.onColumnStateChange, this.content, this.sideContent, composer, updatedFlags);

        return Unit.INSTANCE;
    }
}
