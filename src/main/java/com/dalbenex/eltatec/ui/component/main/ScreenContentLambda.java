/*
 * Restart callback for two composables, with its variant fixed by which constructor ran. The
 * Modifier constructor sets variant 0, which re-invokes MainBackLayerScreenKt.SquarePostDropZones.
 * The User constructor sets variant 1, which re-invokes
 * PersonalPageScreenKt.PersonalChannelsSummary. Both use the captured pin flag and two integers.
 * The Object slot $this_with holds whichever of the two was captured, so each branch casts it
 * back. The second invoke argument is unboxed but not used.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.User;
import com.eltatec.ui.component.main.screen.PersonalPageScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ScreenContentLambda implements Function2 {
    /**
     * Its role depends on the variant: changed flags for the back layer, and a plain count
     * argument for the personal page.
     */
    public final int $changed;
    public final int $changed1;
    public final int variant;
    public final Object $this_with;
    public final boolean $isPinned;

    /**
     * Sets variant 1, so $this_with must be a User when invoke casts it.
     */
    public ScreenContentLambda(User user, boolean isPinned, int changed, int changed1) {
        this.variant = 1;
        this.$this_with = user;
        this.$isPinned = isPinned;
        this.$changed = changed;
        this.$changed1 = changed1;
    }

    @Override
    public final Object invoke(Object composerArg, Object flagsArg) {
        // variant 0 renders the back layer, any other value the personal page
        switch (this.variant) {
            case 0:
                Modifier modifier = (Modifier) this.$this_with;
                Composer composer = (Composer) composerArg;
                ((Integer) flagsArg).intValue();
                boolean isPinned = this.$isPinned;
                // Here only $changed gets bit 0 and normalization; $changed1 is passed through
                // unchanged as the last argument.
                MainBackLayerScreenKt.SquarePostDropZones(isPinned, modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1), this.$changed1);
                return Unit.INSTANCE;
            default:
                User user = (User) this.$this_with;
                Composer composer2 = (Composer) composerArg;
                ((Integer) flagsArg).intValue();
                // Here $changed is the channel count, passed before the composer; $changed1 is the
                // changed value after it.
                PersonalPageScreenKt.PersonalChannelsSummary(user, this.$isPinned, this.$changed, composer2, RecomposeScopeImplKt.updateChangedFlags(this.$changed1 | 1));
                return Unit.INSTANCE;
        }
    }

    /**
     * Sets variant 0; a Modifier stored here would fail the User cast if the variant were
     * different.
     */
    public ScreenContentLambda(boolean isPinned, Modifier modifier, int changed, int changed1) {
        this.variant = 0;
        this.$isPinned = isPinned;
        this.$this_with = modifier;
        this.$changed = changed;
        this.$changed1 = changed1;
    }
}
