/*
 * Captures a TextFieldValue, a change callback, a limit, a done callback, a modifier and two
 * masks. On invoke it forwards them with the Composer to
 * SettingScreenKt.recomposeSettingTextField.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.input.TextFieldValue;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TextFieldComposable implements Function2 {
    public final Function1 onValueChange;
    public final Function0 onDone;
    public final Modifier modifier;
    public final int changed;
    public final TextFieldValue textFieldValue;
    public final int limit;
    public final int defaults;

    public TextFieldComposable(TextFieldValue textFieldValue, Function1 function1, int i, Function0 function0, Modifier modifier, int i2, int i3) {
        this.textFieldValue = textFieldValue;
        this.onValueChange = function1;
        // limit is forwarded as it is, and no bounds are checked here.
        this.limit = i;
        this.onDone = function0;
        this.modifier = modifier;
        this.changed = i2;
        this.defaults = i3;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // changed is passed as stored, with no bit set and no updateChangedFlags call, unlike the
        // other callbacks here; the second invoke argument is unboxed and ignored.
        SettingScreenKt.recomposeSettingTextField(this.textFieldValue, this.onValueChange, this.limit, this.onDone, this.modifier, composer, this.changed, this.defaults);
        return Unit.INSTANCE;
    }
}
