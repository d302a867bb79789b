/*
 * Replays AnimatedTextPart_ePPWOH0 with its captured text, amount, styling and label each time it
 * is invoked with a Composer. Unlike AnimatedNumericTextLambda it stores no default mask, so only
 * the changed mask follows the Composer.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.style.TextAlign;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AnimatedTextPartLambda implements Function2 {
    public final double amount;
    public final int changedFlags;
    public final long color;
    public final FontFamily fontFamily;
    public final String label;
    public final String text;
    public final TextAlign textAlign;
    public final TextStyle textStyle;

    public AnimatedTextPartLambda(String str, double d, long j, TextStyle textStyle, FontFamily fontFamily, TextAlign textAlign, String str2, int i) {
        this.text = str;
        this.amount = d;
        this.color = j;
        this.textStyle = textStyle;
        this.fontFamily = fontFamily;
        this.textAlign = textAlign;
        // Label is the last value argument, after textAlign, matching the call order.
        this.label = str2;
        // The only mask for the call; bit 0 is set on each invoke before updateChangedFlags.
        this.changedFlags = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        AnimatedNumericTextKt.AnimatedTextPart_ePPWOH0(this.text, this.amount, this.color, this.textStyle, this.fontFamily, this.textAlign, this.label, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
