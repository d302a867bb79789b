/*
 * Restart lambda for ChatContentViewSheet_73KfpEQ: it keeps the message and the two float sizes
 * from one call and replays them with a new Composer.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.Message;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ChatContentViewSheetContent implements Function2 {
    public final Message message;
    public final float width;
    public final float height;
    public final int changedFlags;

    public ChatContentViewSheetContent(Message message, float width, float height, int changedFlags) {
        this.message = message;
        this.width = width;
        this.height = height;
        this.changedFlags = changedFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerObject, Object changed) {
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        // Only the stored changedFlags reach the composable, with the lowest bit set and passed
        // through updateChangedFlags; invoke's own second argument does not.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        ChatContentViewSheetKt.ChatContentViewSheet_73KfpEQ(this.message, this.width, this.height, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
