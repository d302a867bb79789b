/*
 * Restart lambda that composes one of eight screen pieces from a single captured string code,
 * chosen by variant. Each branch casts the first argument to Composer and the second to Integer,
 * ignores the Integer's value, and forwards the code with the changed mask. Variants 5 and 6
 * compose the same OneselfChannelSquareScreen, and any variant outside 0 to 7 reaches
 * RelationshipSummaryLine.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ScreenContentLambda2 implements Function2 {

    /* Selects which screen content is composed. */
    public final int variant;

    /**
     * Captured string passed unchanged as the first argument to every target.
     */
    public final String code;

    /**
     * Worked example: a captured 8 is sent as updateChangedFlags(9) by whichever branch runs.
     */
    public final int changed;

    public ScreenContentLambda2(String str, int changed, int variant) {
        this.variant = variant;
        this.code = str;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // All branches set the lowest changed bit (changed | 1) and pass it through
        // updateChangedFlags.
        switch (this.variant) {
            case 0:
                ((Integer) obj2).intValue();
                ActivityChaptersKt.ActivityChaptersRibbonActions(this.code, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                ((Integer) obj2).intValue();
                CardDeckPlaceholderKt.CardDeckPlaceholder(this.code, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 2:
                ((Integer) obj2).intValue();
                ChannelSquareScreenKt.ChannelSquareScreen(this.code, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 3:
                ((Integer) obj2).intValue();
                CommentsScreenKt.CommentsScreen(this.code, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 4:
                ((Integer) obj2).getClass();
                HomeScreenKt.TimelineEventIcon(this.code, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 5:
                ((Integer) obj2).intValue();
                OneselfChannelSquareScreenKt.OneselfChannelSquareScreen(this.code, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 6:
                ((Integer) obj2).intValue();
                // Variant 6 repeats variant 5's call exactly.
                OneselfChannelSquareScreenKt.OneselfChannelSquareScreen(this.code, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 7:
                ((Integer) obj2).getClass();
                PlanetMapScreenKt.ExperienceEmojiPin(this.code, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            // Reached by 8 and by any value outside 0 to 7, including negatives.
            default:
                ((Integer) obj2).getClass();
                StoryLineScreenKt.RelationshipSummaryLine(this.code, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
