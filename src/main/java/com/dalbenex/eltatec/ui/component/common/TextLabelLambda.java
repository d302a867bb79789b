/*
 * Defers either an avatar name or a dynamic layout header label as a Function2 called with a
 * Composer; both take a text, a modifier, a style and two ints. Selector 0 gives AvatarName, and
 * 1, 2 and every other value give DynamicLayoutHeaderLabel with identical arguments. The two
 * constructors differ only in parameter order and in whether the selector is fixed.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;

import com.dalbenex.eltatec.utils.DynamicLayoutHeaderLabelKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TextLabelLambda implements Function2 {

    // Chooses which composable invoke() renders.
    public final int selector;
    public final String text;
    public final Modifier modifier;
    public final TextStyle style;
    public final int int1;
    public final int int2;

    /**
     * Fixes selector 0; the modifier comes before the style, in the order AvatarName takes them.
     */
    public TextLabelLambda(String text, Modifier modifier, TextStyle bodyStyle, int p3, int p4) {
        this.selector = 0;
        this.text = text;
        this.modifier = modifier;
        this.style = bodyStyle;
        this.int1 = p3;
        this.int2 = p4;
    }

    @Override
    public final Object invoke(Object object1, Object object2) {
        Composer composer = (Composer) object1;
        switch (this.selector) {
            case 0 -> {
                // Both composables get int1 with bit 0 set through updateChangedFlags, so an int1
                // of 6 becomes 7, and int2 unchanged.
                AvatarNameKt.AvatarName(this.text, this.modifier, this.style, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                return Unit.INSTANCE;
            }
            case 1 -> {
                // Here the style precedes the modifier, the reverse of the AvatarName call.
                DynamicLayoutHeaderLabelKt.DynamicLayoutHeaderLabel(this.text, this.style, this.modifier, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                return Unit.INSTANCE;
            }
            case 2 -> {
                DynamicLayoutHeaderLabelKt.DynamicLayoutHeaderLabel(this.text, this.style, this.modifier, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                return Unit.INSTANCE;
            }
            default -> {
                DynamicLayoutHeaderLabelKt.DynamicLayoutHeaderLabel(this.text, this.style, this.modifier, composer,
                        RecomposeScopeImplKt.updateChangedFlags(this.int1 | 1), this.int2);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Takes the style before the modifier and accepts any selector; with selector 0 it still
     * renders AvatarName.
     */
    public TextLabelLambda(String text, TextStyle style, Modifier modifier, int p3, int p4, int selector) {
        this.selector = selector;
        this.text = text;
        this.style = style;
        this.modifier = modifier;
        this.int1 = p3;
        this.int2 = p4;
    }
}
