/*
 * Stores the arguments of one of seven composables and replays the chosen call with a Composer.
 * The variant is fixed at construction and picks both the composable and the types that first and
 * second are cast to. The general constructor serves every variant, and the second constructor
 * fills in variant 2, whose argument layout differs.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.websocket.EventResponse;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination;
import com.dalbenex.eltatec.utils.PlanetPrivacyLevel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ExperienceContentLambda implements Function2 {
    public final int variant;
    /**
     * Typed Object because its meaning changes by variant. A value of the wrong type for the
     * variant fails with a ClassCastException only when invoke runs, not at construction.
     */
    public final Object first;
    public final Object second;

    public ExperienceContentLambda(int changed, Object first, Object second, int defaults, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.changed = changed;
        this.defaults = defaults;
    }

    /**
     * For most variants this is the changed mask of the replayed call; in variant 2 it is an
     * ordinary int argument of H3PrivacyLevelMenuItem instead.
     */
    public final int changed;
    /**
     * Default-parameter mask passed as is; in variant 2 it serves as the changed mask, since that
     * call takes no defaults argument.
     */
    public final int defaults;

    // The variant selects which composable is re-invoked on recomposition.
    @Override
    public final Object invoke(Object composer, Object flags) {
        switch (this.variant) {
            case 0: {
                ((Number) flags).intValue();
                ExperienceActionMeshKt.ExperienceActionMeshBackground((ExperienceActionMeshStyle) this.first, (Modifier) this.second, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            }
            case 1: {
                ((Number) flags).intValue();
                ExperiencePagesKt.ExperienceSummaryPage((PlanetViewModel) this.first, (String) this.second, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            }
            case 2: {
                ((Number) flags).intValue();
                // Here the roles swap: changed goes in as the item's own int argument, and
                // defaults, OR-ed with 1, becomes the changed mask.
                H3PrivacyLevelMenuKt.H3PrivacyLevelMenuItem((PlanetPrivacyLevel) this.first, this.changed, (Function1) this.second, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.defaults | 1));
                return Unit.INSTANCE;
            }
            case 3: {
                ((Number) flags).intValue();
                PlanetAvatarImageKt.PlanetAvatarImage((State) this.first, (Modifier) this.second, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            }
            case 4: {
                ((Number) flags).intValue();
                PlanetBottomContentViewKt.PlanetBottomContentView((PlanetViewModel) this.first, (Modifier) this.second, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            }
            case 5:
                ((Number) flags).intValue();
                PlanetMapScreenKt.UserLocationSharingViewAnnotations((EventResponse) this.first, (PlanetViewModel) this.second, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
            // Any variant above 5 lands here, so every value outside 0 to 5 replays
            // UnreadCommentsScreen.
            default:
                ((Number) flags).intValue();
                UnreadCommentsScreenKt.UnreadCommentsScreen((NavigationDestination.ContentThread) this.first, (String) this.second, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
                return Unit.INSTANCE;
        }
    }

    /**
     * Builds variant 2 directly, storing level and onSelect as first and second so invoke can cast
     * them back.
     */
    public ExperienceContentLambda(PlanetPrivacyLevel level, int changed, Function1 onSelect, int defaults) {
        this.variant = 2;
        this.first = level;
        this.changed = changed;
        this.second = onSelect;
        this.defaults = defaults;
    }
}
