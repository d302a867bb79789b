/*
 * Replays one of three label-driven composables with a Composer: PersonalChannelPlaceRow for
 * variant 0, SquareDetailRibbonActions for variants 1 to 3, and SquareDetailScreen for any other
 * value. Only the label, two int masks and the variant are stored.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ScreenContentLambda implements Function2 {
    public final int variant;
    /**
     * The changed mask for variants other than 0; in variant 0 it is passed as
     * PersonalChannelPlaceRow's own int argument.
     */
    public final int changed;
    public final String label;

    public ScreenContentLambda(String label, int changed, int defaults, int variant) {
        this.variant = variant;
        this.label = label;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * Default-parameter mask for variants 1 and up; in variant 0 it becomes the changed mask,
     * OR-ed with 1.
     */
    public final int defaults;

    // The variant selects which composable is re-invoked on recomposition.
    @Override
    public final Object invoke(Object composer, Object flags) {
        switch (this.variant) {
            case 0: {
                ((Number) flags).intValue();
                PersonalPageScreenKt.PersonalChannelPlaceRow(this.label, this.changed, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.defaults | 1));
                return Unit.INSTANCE;
            }
            case 1:
                ((Number) flags).intValue();
                // Variants 1, 2 and 3 all make this same call with the same arguments.
                SquareDetailScreenKt.SquareDetailRibbonActions(this.label, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            case 2:
                ((Number) flags).intValue();
                SquareDetailScreenKt.SquareDetailRibbonActions(this.label, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            case 3:
                ((Number) flags).intValue();
                SquareDetailScreenKt.SquareDetailRibbonActions(this.label, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            default:
                ((Number) flags).intValue();
                SquareDetailScreenKt.SquareDetailScreen(this.label, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
        }
    }
}
