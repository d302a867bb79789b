/*
 * Restart lambda that re-runs StackedCardDeck with its stored arguments and the Composer from the
 * first argument, setting bit 0 of the changed mask on the way.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class StackedCardDeckLambda implements Function2 {

    public final int currentIndex;

    public final int count;

    public final Function1 onIndexChange;

    public final Function1 onSwipe;

    public final Modifier modifier;

    public final boolean enabled;

    public final Function3 content;

    /**
     * For example, a stored 16 is passed as updateChangedFlags(17); defaults is passed as stored.
     */
    public final int changed;

    public final int defaults;

    public StackedCardDeckLambda(int currentIndex, int count, Function1 onIndexChange, Function1 onSwipe, Modifier modifier, boolean enabled, Function3 content, int changed, int defaults) {
        this.currentIndex = currentIndex;
        this.count = count;
        this.onIndexChange = onIndexChange;
        this.onSwipe = onSwipe;
        this.modifier = modifier;
        this.enabled = enabled;
        this.content = content;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        StackedCardDeckKt.StackedCardDeck(this.currentIndex, this.count, this.onIndexChange, this.onSwipe, this.modifier, this.enabled, this.content, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }
}
