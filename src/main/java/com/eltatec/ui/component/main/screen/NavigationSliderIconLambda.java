package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Restart callback that reruns SliderIcon with the captured icon, index, size, flags,
 * numbers and colours.
 */
public final class NavigationSliderIconLambda implements Function2 {
    public final Integer firstNumber;
    public final float size;
    public final boolean selected;
    public final ImageVector icon;
    public final long backgroundColor;
    public final long tintColor;
    public final boolean enabled;
    public final Integer secondNumber;
    public final boolean visible;
    public final boolean animated;
    public final int defaults;
    public final int index;
    public final int changed;

    /**
     * The first long goes into tintColor and the second into backgroundColor. The two boxed
     * Integers are stored as given, null included.
     */
    public NavigationSliderIconLambda(ImageVector imageVector, int i, float f, boolean z, Integer num, boolean z2, boolean z3, Integer num2, boolean z4, long j, long j2, int i2, int i3) {
        this.icon = imageVector;
        this.index = i;
        this.size = f;
        this.selected = z;
        this.firstNumber = num;
        this.enabled = z2;
        this.visible = z3;
        this.secondNumber = num2;
        this.animated = z4;
        this.tintColor = j;
        this.backgroundColor = j2;
        this.changed = i2;
        this.defaults = i3;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // The argument order matches the constructor: tintColor comes before backgroundColor, then
        // changed and defaults. The eleventh argument's changed bits (a second int) are not
        // captured: 0 leaves them uncertain.
        ComposerNavigationSliderKt.SliderIcon(this.icon, this.index, this.size, this.selected, this.firstNumber, this.enabled, this.visible, this.secondNumber, this.animated, this.tintColor, this.backgroundColor, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), 0, this.defaults);
        return Unit.INSTANCE;
    }
}
