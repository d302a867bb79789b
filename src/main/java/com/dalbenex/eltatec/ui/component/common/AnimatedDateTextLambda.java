/*
 * Holds every argument of one AnimatedDateText_YjqECOQ call and makes that same call again with
 * the stored values when invoked with a Composer. The changed mask gets its lowest bit set and
 * goes through updateChangedFlags, while the default mask is passed unchanged. The Integer
 * argument is unboxed but otherwise ignored.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.style.TextAlign;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class AnimatedDateTextLambda implements Function2 {
    public final Alignment alignment;
    public final int changedFlags;
    /**
     * Colour as a raw long, passed to the call unchanged.
     */
    public final long color;
    public final int defaultFlags;
    public final FontFamily fontFamily;
    public final LocalDate date;
    public final Modifier modifier;
    public final String text;
    public final TextAlign textAlign;
    public final TextStyle textStyle;

    /**
     * Parameters follow the order of the replayed call, except that the two masks come last here
     * but follow the Composer in the call.
     */
    public AnimatedDateTextLambda(LocalDate localDate, String str, Modifier modifier, long j, TextStyle textStyle, FontFamily fontFamily, TextAlign textAlign, Alignment alignment, int i, int i2) {
        this.date = localDate;
        this.text = str;
        this.modifier = modifier;
        this.color = j;
        this.textStyle = textStyle;
        this.fontFamily = fontFamily;
        this.textAlign = textAlign;
        this.alignment = alignment;
        // Bit flags for the call; invoke ORs in 1 before updateChangedFlags, so a stored 4 reaches
        // it as 5.
        this.changedFlags = i;
        this.defaultFlags = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        List<DateFormat.Field> list = AnimatedDateTextKt.dateFields;
        AnimatedDateTextKt.AnimatedDateText_YjqECOQ(this.date, this.text, this.modifier, this.color, this.textStyle, this.fontFamily, this.textAlign, this.alignment, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.defaultFlags);
        return Unit.INSTANCE;
    }
}
