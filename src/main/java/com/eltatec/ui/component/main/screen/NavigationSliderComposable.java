/*
 * Captures the expanded and enabled flags, the previous and next callbacks, a selection callback,
 * and the changed and defaults masks. On invoke it reruns ComposerNavigationSlider with them and
 * the supplied Composer.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class NavigationSliderComposable implements Function2 {
    public final Function0 onNext;
    public final Function0 onPrevious;
    public final Function1 onSelect;
    public final boolean expanded;
    public final int defaults;
    public final boolean enabled;
    public final int changed;

    /**
     * The first Function0 becomes onPrevious and the second becomes onNext, so swapping them at a
     * call site would swap the two callbacks without any type error.
     */
    public NavigationSliderComposable(boolean z, boolean z2, Function0 function0, Function0 function02, Function1 function1, int i, int i2) {
        this.expanded = z;
        this.enabled = z2;
        this.onPrevious = function0;
        this.onNext = function02;
        this.onSelect = function1;
        this.changed = i;
        this.defaults = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // Only changed is adjusted, by setting its lowest bit and calling updateChangedFlags;
        // defaults goes through as stored.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changed | 1);
        ComposerNavigationSliderKt.ComposerNavigationSlider(this.expanded, this.enabled, this.onPrevious, this.onNext, this.onSelect, composer, updateChangedFlags, this.defaults);
        return unit;
    }
}
