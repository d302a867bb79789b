/*
 * Restart block for two composables that share a modifier, size, content slot and a pair of flag
 * words. The constructor chosen fixes kind: the PlanetStickerArt constructor sets 0 and renders
 * PlanetEmojiSticker, the Function2 constructor sets 1 and renders MapPinBubble. invoke receives
 * the Composer from Compose and replays the stored arguments in each target's own parameter order.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class EmojiStickerInvoker implements Function2 {
    public final int kind;
    public final Modifier modifier;
    public final float size;
    /**
     * Holds a PlanetStickerArt for kind 0 and a Function2 for kind 1; the cast in invoke depends
     * on that pairing.
     */
    public final Object content;
    public final int changedFlags;
    public final int extraFlags;

    public EmojiStickerInvoker(Modifier modifier, float f, Function2 function2, int i, int i2) {
        this.kind = 1;
        this.modifier = modifier;
        this.size = f;
        this.content = function2;
        this.changedFlags = i;
        this.extraFlags = i2;
    }

    @Override
    public final Object invoke(Object content, Object extraFlags) {
        Composer composer = (Composer) content;
        switch (kind) {
            case 0:
                {
                    int intValue = ((Integer) extraFlags).intValue();
                    // Both kinds set bit 1 on the changed flags and hand the extra flags on
                    // unaltered.
                    int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                    PlanetEmojiStickerKt.PlanetEmojiSticker((PlanetStickerArt) this.content, this.size, this.modifier, composer, updateChangedFlags, this.extraFlags);
                    return Unit.INSTANCE;
                }
            default:
                PlanetMapScreenKt.MapPinBubble(this.modifier, this.size, (Function2) this.content, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1), this.extraFlags);
                return Unit.INSTANCE;
        }
    }

    /**
     * Unlike the other constructor, this one takes the content first and the modifier third,
     * matching PlanetEmojiSticker's argument order.
     */
    public EmojiStickerInvoker(PlanetStickerArt planetStickerArt, float f, Modifier modifier, int i, int i2) {
        this.kind = 0;
        this.content = planetStickerArt;
        this.size = f;
        this.modifier = modifier;
        this.changedFlags = i;
        this.extraFlags = i2;
    }
}
