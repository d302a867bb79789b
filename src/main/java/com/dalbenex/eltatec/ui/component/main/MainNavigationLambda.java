/*
 * One Function2 class stands for six composables that each take a single argument. That argument
 * is held in target and cast to the chosen composable's parameter type on invoke. Each call gets
 * the given composer and the stored changed flags with the lowest bit set, passed through
 * updateChangedFlags. The second invoke argument is unused.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonBaristaKt;
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonCenterContext;
import com.dalbenex.eltatec.ui.component.main.layout.TabRowKt;
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination;
import com.eltatec.ui.component.main.screen.MainScreen;
import com.dalbenex.eltatec.utils.DynamicLayoutNode;
import com.dalbenex.eltatec.utils.DynamicLayoutRenderKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Single-argument composable callbacks sharing one class; {@code variant} selects the target. */
public final class MainNavigationLambda implements Function2 {
    public final int variant;
    /**
     * Its type must match variant: a destination for 0, a center context for 1, PlanetViewModel
     * for 2, MainScreen for 3, a FixedSpace node for 4, and a PostHeader node otherwise. Any other
     * combination makes the cast throw ClassCastException.
     */
    public final Object target;
    /**
     * Stored once at construction and reused on every invoke.
     */
    public final int changed;

    public MainNavigationLambda(Object target, int changed, int variant) {
        this.variant = variant;
        this.target = target;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        // Only 0 to 4 are matched explicitly. Variant 5 and any other value, negative included,
        // render the post header, so a new variant must get its own case above default.
        switch (this.variant) {
            case 0:
                MainBackLayerScreenKt.DestinationTrailingControls((NavigationDestination) this.target, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                NavigationRibbonBaristaKt.NavigationRibbonBarista((NavigationRibbonCenterContext) this.target, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 2:
                TabRowKt.PlanetRibbonCenterSlot((PlanetViewModel) this.target, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 3:
                TabRowKt.MainPageTrailingControls((MainScreen) this.target, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 4:
                DynamicLayoutRenderKt.FixedSpaceElement((DynamicLayoutNode.FixedSpace) this.target, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                DynamicLayoutRenderKt.PostHeaderElement((DynamicLayoutNode.PostHeader) this.target, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
