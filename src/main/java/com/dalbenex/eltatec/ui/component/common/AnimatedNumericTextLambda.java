/*
 * Stores the text, amount and styling of one AnimatedNumericText_YjqECOQ call and repeats that
 * call with the given Composer when invoked. The amount is kept as a primitive double and the
 * colour as a raw long, and both are passed back unchanged.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.style.TextAlign;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AnimatedNumericTextLambda implements Function2 {
    public final Alignment alignment;
    public final double amount;
    public final int changedFlags;
    public final int defaultFlags;
    public final long color;
    public final FontFamily fontFamily;
    public final Modifier modifier;
    public final String text;
    public final TextAlign textAlign;
    public final TextStyle textStyle;

    public AnimatedNumericTextLambda(String str, double d, Modifier modifier, long j, TextStyle textStyle, FontFamily fontFamily, TextAlign textAlign, Alignment alignment, int i, int i2) {
        this.text = str;
        this.amount = d;
        this.modifier = modifier;
        this.color = j;
        this.textStyle = textStyle;
        this.fontFamily = fontFamily;
        this.textAlign = textAlign;
        this.alignment = alignment;
        // Changed mask; invoke passes changedFlags | 1 through updateChangedFlags, so a stored 0
        // reaches it as 1.
        this.changedFlags = i;
        // Default mask, passed as the final argument without change.
        this.defaultFlags = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        AnimatedNumericTextKt.AnimatedNumericText_YjqECOQ(this.text, this.amount, this.modifier, this.color, this.textStyle, this.fontFamily, this.textAlign, this.alignment, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
