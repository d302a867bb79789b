package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;

import com.dalbenex.eltatec.data.model.DynamicLayout;

import com.dalbenex.eltatec.ui.component.main.screen.HeroDynamicLayoutContentKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition callback that re-runs the square-create layout with the values captured when it
 * was built.
 */
public final class SquareCreateLayoutContent implements Function2 {
    public final int changedBits;
    public final float bottomPadding;
    public final Function0 onClick;
    public final Function0 onDismiss;
    public final DynamicLayout layout;
    public final float sidePadding;
    public final float topPadding;
    public final boolean visible;

    public SquareCreateLayoutContent(DynamicLayout dynamicLayout, boolean z, float f, float f2, float f3, Function0 function0, Function0 function02, int i) {
        this.layout = dynamicLayout;
        this.visible = z;
        this.topPadding = f;
        this.bottomPadding = f2;
        this.sidePadding = f3;
        this.onClick = function0;
        this.onDismiss = function02;
        this.changedBits = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The Composer comes first. The second argument is cast to Number and otherwise ignored.
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // changedBits is passed through with the force bit set.
        HeroDynamicLayoutContentKt.showDynamicLayoutPreview(this.layout, this.visible, this.topPadding, this.bottomPadding, this.sidePadding, this.onClick, this.onDismiss, composer, this.changedBits | 1);
        return Unit.INSTANCE;
    }
}
