/*
 * Replays a square-related composable with a stored square, MainViewModel and click callback.
 * Variant 0 replays SquarePlusOnePill and any other variant replays ThreadReviewActions. The
 * arguments are the same for both, so only the target composable changes.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PlanetSquareContentLambda implements Function2 {
    public final int variant;
    public final Square square;
    public final MainViewModel viewModel;

    public final Function0 onClick;
    public final int changed;

    public PlanetSquareContentLambda(Square square, MainViewModel viewModel, Function0 onClick, int changed, int variant) {
        this.variant = variant;
        this.square = square;
        this.viewModel = viewModel;
        this.onClick = onClick;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        Square square;
        ((Number) flags).intValue();
        int i = this.variant;
        Square selected = this.square;
        switch (i) {
            case 0:
                square = selected;
                // Only the changed mask, with its lowest bit set, is passed; neither composable
                // here takes a defaults mask.
                PlanetMapScreenKt.SquarePlusOnePill(square, this.viewModel, this.onClick, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            // Variant 1 and every higher value reach ThreadReviewActions with identical arguments.
            case 1:
                square = selected;
                UnreadCommentsScreenKt.ThreadReviewActions(square, this.viewModel, this.onClick, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                square = selected;
                UnreadCommentsScreenKt.ThreadReviewActions(square, this.viewModel, this.onClick, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
