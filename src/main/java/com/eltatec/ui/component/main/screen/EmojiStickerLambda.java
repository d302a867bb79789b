/*
 * Replays EmojiSticker with its captured text and packed color, so Compose can restart that group
 * with a fresh Composer.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class EmojiStickerLambda implements Function2 {
    public final String text;
    public final long color;
    public final int changedBits;

    public EmojiStickerLambda(String text, long color, int changedBits) {
        this.text = text;
        this.color = color;
        this.changedBits = changedBits;
    }

    /**
     * The incoming changed integer is only unboxed; the stored changedBits, with the force bit
     * set, go to the callee.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        ActivityMapOverlayKt.EmojiSticker_r9BaKPg(this.text, this.color, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
        return Unit.INSTANCE;
    }
}
