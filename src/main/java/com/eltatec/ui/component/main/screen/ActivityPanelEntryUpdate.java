/*
 * Restart callback for three composables, chosen by kind: 0 redraws
 * ChannelSquareScreenKt.OverviewStatRow, 1 redraws CreateScreenKt.ActivityPanelEntry, and any
 * other value redraws ProfileNicknameMarquee. The constructor fills the fields once, and
 * invoke(Composer, Integer) replays them into the chosen call. Depending on kind, argument is cast
 * to a String, a click callback or a Modifier. The Integer is unboxed or null-checked, but its
 * value is never read.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ActivityPanelEntryUpdate implements Function2 {
    // Selects which composable invoke() renders.
    public final int kind;
    public final String text;
    /**
     * Holds a different type for each kind: the second String for kind 0, the Function0 click
     * handler for kind 1 and the Modifier otherwise. A mismatch between kind and type throws
     * ClassCastException in invoke.
     */
    public final Object argument;
    public final boolean firstFlag;
    public final boolean secondFlag;
    /**
     * For kind 0 and the default kind this is the changed-flags word that goes through
     * updateChangedFlags. Kind 1 passes it to ActivityPanelEntry as a plain int argument.
     */
    public final int number;
    /**
     * Passed last to each composable without change. For kind 1 it sits in the changed-flags
     * position.
     */
    public final int extraFlags;

    public ActivityPanelEntryUpdate(String str, Object obj2, boolean z, boolean z2, int i, int i2, int i3) {
        this.kind = i3;
        this.text = str;
        this.argument = obj2;
        this.firstFlag = z;
        this.secondFlag = z2;
        this.number = i;
        this.extraFlags = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.number;
        Object argument = this.argument;
        switch (this.kind) {
            case 0: {
                String str = (String) argument;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // The static read initializes ChannelSquareScreenKt. The value is unused.
                // Bit 0 is forced on so the restarted call recomposes.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(i | 1);
                ChannelSquareScreenKt.OverviewStatRow(this.text, str, this.firstFlag, this.secondFlag, composer, updateChangedFlags, this.extraFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                Function0 onClick = (Function0) argument;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).getClass();
                String title = this.text;
                // No updateChangedFlags step runs in this branch, so extraFlags go in exactly as
                // they were stored.
                CreateScreenKt.ActivityPanelEntry(this.firstFlag, this.number, title, this.secondFlag, onClick, composer2, this.extraFlags);
                return Unit.INSTANCE;
            }
            default: {
                Modifier modifier = (Modifier) argument;
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).intValue();
                int updateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(i | 1);
                String nickname = this.text;
                ProfileNicknameMarqueeKt.ProfileNicknameMarquee(nickname, modifier, this.firstFlag, this.secondFlag, composer3, updateChangedFlags2, this.extraFlags);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Sets kind to 1, so this constructor always builds the ActivityPanelEntry callback whatever
     * the other inputs are.
     */
    public ActivityPanelEntryUpdate(boolean z, int i, String title, boolean z2, Function0 onClick, int flags) {
        this.kind = 1;
        this.firstFlag = z;
        this.number = i;
        this.text = title;
        this.secondFlag = z2;
        this.argument = onClick;
        this.extraFlags = flags;
    }
}
