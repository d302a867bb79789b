/*
 * Re-invokes PlanetContentInteractions for one content item with the captured view models and
 * index, in the (Composer, Int) shape Compose uses to restart a scope. All three branches of
 * invoke make the identical call with identical arguments. variant therefore records only which
 * site built the instance and never changes behaviour. variant is the last constructor parameter,
 * after changed and defaults, unlike most fields, which are assigned in call order.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlanetContentInteractionsLambda implements Function2 {
    // Selects which call site this instance serves.
    public final int variant;
    public final String contentId;
    public final MainViewModel viewModel;
    public final PlanetViewModel planetViewModel;
    /**
     * Passed through unchanged, so the composable receives the same index on every re-run of this
     * instance.
     */
    public final int index;
    public final int changed;
    public final int defaults;

    public PlanetContentInteractionsLambda(String contentId, MainViewModel viewModel, PlanetViewModel planetViewModel,
            int index, int changed, int defaults, int variant) {
        this.variant = variant;
        this.contentId = contentId;
        this.viewModel = viewModel;
        this.planetViewModel = planetViewModel;
        this.index = index;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // Any variant other than 0 or 1 takes the default branch, which is the same call again.
        switch (variant) {
            case 0:
                {
                    Composer composer = (Composer) composerArg;
                    // Bit 0 is set before the flag update, so changed 8 becomes 9. defaults stays
                    // as captured.
                    int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                    ContentInteractionMenuKt.PlanetContentInteractions(contentId, viewModel, planetViewModel, index,
                            composer, updateChangedFlags, defaults);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    Composer composer = (Composer) composerArg;
                    int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                    ContentInteractionMenuKt.PlanetContentInteractions(contentId, viewModel, planetViewModel, index,
                            composer, updateChangedFlags, defaults);
                    return Unit.INSTANCE;
                }
            default:
                {
                    Composer composer = (Composer) composerArg;
                    int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
                    ContentInteractionMenuKt.PlanetContentInteractions(contentId, viewModel, planetViewModel, index,
                            composer, updateChangedFlags, defaults);
                    return Unit.INSTANCE;
                }
        }
    }
}
