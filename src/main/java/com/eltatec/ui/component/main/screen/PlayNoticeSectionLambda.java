/*
 * Replays ExperiencePlayNoticeSection for the captured game play notice and modifier when the
 * Compose runtime invokes it with a Composer, ignoring the second argument. Both branches make the
 * same call, so $id does not change the outcome.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.websocket.GamePlayNotice;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlayNoticeSectionLambda implements Function2 {
    public final int $id;
    public final GamePlayNotice $notice;
    public final Modifier $modifier;
    public final int $$changed;
    public final int $$default;

    /**
     * i becomes $$changed, i2 becomes $$default and i3 becomes the branch id, in that order.
     */
    public PlayNoticeSectionLambda(GamePlayNotice gamePlayNotice, Modifier modifier, int i, int i2, int i3) {
        this.$id = i3;
        this.$notice = gamePlayNotice;
        this.$modifier = modifier;
        this.$$changed = i;
        this.$$default = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        switch (this.$id) {
            case 0:
                // Bit 0 of $$changed is set before updateChangedFlags, while $$default passes
                // through unchanged.
                ExperiencePlayNoticeSectionKt.ExperiencePlayNoticeSection(this.$notice, this.$modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$$default);
                return Unit.INSTANCE;
            default:
                ExperiencePlayNoticeSectionKt.ExperiencePlayNoticeSection(this.$notice, this.$modifier, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), this.$$default);
                return Unit.INSTANCE;
        }
    }
}
