/*
 * Restart lambda for one remote video card. Each call re-invokes ChatScreenKt.RemoteVideoCard with
 * the captured index, content, size and modifier, the changed flags with their low bit set and
 * normalised, and the defaults mask unchanged. The Int argument is only unboxed.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ChatScreenContentLambda implements Function2 {
    public final Function2 content;
    public final Modifier modifier;
    public final float size;
    public final int changed;
    public final int defaults;
    public final int index;

    public ChatScreenContentLambda(int i, Function2 function2, float f, Modifier modifier, int i2, int i3) {
        this.index = i;
        this.content = function2;
        this.size = f;
        this.modifier = modifier;
        this.changed = i2;
        this.defaults = i3;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        ChatScreenKt.RemoteVideoCard(this.index, this.content, this.size, this.modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }
}
