/*
 * Captures fifteen values for one SquareCommentActionButton call, plus an id. They are the size,
 * two colours, a border, padding, an index, two flags, three callbacks, a modifier and three
 * masks. invoke passes them in constructor order, inserting the Composer after the modifier and
 * before the masks. The id is the last constructor argument and only selects between two branches
 * that make the same call.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Restart callback for the square screen's comment action button (SquareCommentActionButton), which
 * every id reruns. The changed flags are passed with the force bit set; every other field is passed
 * through unchanged.
 */
public final class SquareScreenLambda implements Function2 {
    public final int id;
    public final float size;
    public final long containerColor;
    public final long contentColor;
    public final BorderStroke border;
    public final PaddingValues contentPadding;
    public final int index;
    public final boolean enabled;
    public final boolean selected;
    public final Function0 firstCallback;
    public final Function0 secondCallback;
    public final Function0 thirdCallback;
    public final Modifier modifier;
    public final int changed;
    /**
     * A second changed mask. Unlike changed, it gets no lowest bit set and only passes through
     * updateChangedFlags.
     */
    public final int changed1;
    /**
     * Forwarded without change in both branches.
     */
    public final int defaults;

    public SquareScreenLambda(float f, long j, long j2, BorderStroke borderStroke, PaddingValues paddingValues, int i, boolean z, boolean z2, Function0 function0, Function0 function02, Function0 function03, Modifier modifier, int i2, int i3, int i4, int i5) {
        this.id = i5;
        this.size = f;
        this.containerColor = j;
        this.contentColor = j2;
        this.border = borderStroke;
        this.contentPadding = paddingValues;
        this.index = i;
        this.enabled = z;
        this.selected = z2;
        this.firstCallback = function0;
        this.secondCallback = function02;
        this.thirdCallback = function03;
        this.modifier = modifier;
        this.changed = i2;
        this.changed1 = i3;
        this.defaults = i4;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Assigned Unit.INSTANCE in each branch and returned once after the switch.
        Object result;
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        switch (this.id) {
            case 0:
                // Example: a changed of 6 becomes 7 before updateChangedFlags, while a changed1 of
                // 6 reaches updateChangedFlags as 6.
                SquareScreenKt.SquareCommentActionButton(this.size, this.containerColor, this.contentColor, this.border, this.contentPadding, this.index, this.enabled, this.selected, this.firstCallback, this.secondCallback, this.thirdCallback, this.modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), RecomposeScopeImplKt.updateChangedFlags(this.changed1), this.defaults);
                result = Unit.INSTANCE;
                break;
            default:
                SquareScreenKt.SquareCommentActionButton(this.size, this.containerColor, this.contentColor, this.border, this.contentPadding, this.index, this.enabled, this.selected, this.firstCallback, this.secondCallback, this.thirdCallback, this.modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), RecomposeScopeImplKt.updateChangedFlags(this.changed1), this.defaults);
                result = Unit.INSTANCE;
                break;
        }
        return result;
    }
}
