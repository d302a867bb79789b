/*
 * Replays one of three composable calls on a Composer, chosen by variant. It uses the captured
 * label, color, click callback and changed flags, with the flags' low bit set and normalised by
 * RecomposeScopeImplKt.updateChangedFlags. Variants 0 and 1 draw an icon control, in the chat
 * header or the media panel, from the same four values. Variant 2 builds voice-language menu items
 * with a selection callback in place of an icon.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.dalbenex.eltatec.ui.component.common.voice.VoiceLanguageMenuKt;
import com.eltatec.ui.component.main.screen.MediaPlayerPanelKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ChatMenuItemLambda implements Function2 {
    public final int variant;
    /**
     * An ImageVector in variants 0 and 1, and a Function1 selection callback in variant 2. invoke
     * casts it by variant.
     */
    public final Object iconOrOnSelect;
    public final String label;
    public final long color;
    public final int changed;
    public final Function0 onClick;

    /**
     * The variant comes last and must be 0 or 1 here. Any other value reaches the default branch,
     * which casts the stored ImageVector to Function1.
     */
    public ChatMenuItemLambda(ImageVector imageVector, String str, long j, Function0 function0, int i, int i2) {
        this.variant = i2;
        this.iconOrOnSelect = imageVector;
        this.label = str;
        this.color = j;
        this.onClick = function0;
        this.changed = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        ((Integer) obj2).intValue();
        int i = this.changed;
        Composer composer = (Composer) obj;
        switch (this.variant) {
            case 0:
                ChatScreenKt.updateChatHeaderControl((ImageVector) this.iconOrOnSelect, this.label, this.color, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(i | 1));
                return Unit.INSTANCE;
            case 1:
                MediaPlayerPanelKt.PanelControlButton((ImageVector) this.iconOrOnSelect, this.label, this.color, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(i | 1));
                return Unit.INSTANCE;
            default:
                Function1 function1 = (Function1) this.iconOrOnSelect;
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(i | 1);
                VoiceLanguageMenuKt.VoiceLanguageMenuItems_3IgeMak(this.label, this.color, this.onClick, function1, composer, updateChangedFlags);
                return Unit.INSTANCE;
        }
    }

    /**
     * Fixes variant 2 and stores the selection callback in the field that holds the icon for the
     * other variants.
     */
    public ChatMenuItemLambda(String str, long j, Function0 function0, Function1 function1, int i) {
        this.variant = 2;
        this.label = str;
        this.color = j;
        this.onClick = function0;
        this.iconOrOnSelect = function1;
        this.changed = i;
    }
}
