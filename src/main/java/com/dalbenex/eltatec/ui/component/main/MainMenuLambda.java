/*
 * One Function2 class stands for three menu composables that each take an enabled flag and a
 * no-argument action. The third argument, kept in target, is a destination, a title or a selection
 * callback, depending on variant. invoke ignores its second argument.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.layout.CompoundRibbonIndexMenuKt;
import com.dalbenex.eltatec.ui.component.main.layout.TabRowKt;
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Menu composable callbacks sharing one class; {@code variant} selects the target. */
public final class MainMenuLambda implements Function2 {
    public final int variant;
    public final Object target;
    public final boolean enabled;
    public final Function0 action;
    public final int changed;

    /**
     * Always builds the variant 2 form, storing onSelect in target, where the default branch reads
     * it back as a Function1.
     */
    public MainMenuLambda(boolean enabled, Function0 action, Function1 onSelect, int changed) {
        this.variant = 2;
        this.enabled = enabled;
        this.action = action;
        this.target = onSelect;
        this.changed = changed;
    }

    /**
     * General form, where the caller must pick a variant whose branch matches target's type, for
     * example variant 1 with a String.
     */
    public MainMenuLambda(int changed, int variant, Object target, Function0 action, boolean enabled) {
        this.variant = variant;
        this.target = target;
        this.enabled = enabled;
        this.action = action;
        this.changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        // Variant 0 casts target to NavigationDestination and variant 1 casts it to String. Any
        // other value, including 2, calls MainPageMenu with target as its selection callback.
        switch (this.variant) {
            case 0:
                MainBackLayerScreenKt.AvatarDestinationMenu((NavigationDestination) this.target, this.enabled, this.action, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            case 1:
                CompoundRibbonIndexMenuKt.RibbonPageMenuItem((String) this.target, this.enabled, this.action, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                TabRowKt.MainPageMenu(this.enabled, this.action, (Function1) this.target, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
