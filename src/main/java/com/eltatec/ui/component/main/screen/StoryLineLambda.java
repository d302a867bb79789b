/*
 * Replays one of two story line sections with the same user, content scale and main view model:
 * mode 0 draws RecentInteractions, and any other mode draws RelationshipOverview.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.User;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class StoryLineLambda implements Function2 {
    public final int mode;
    public final User user;
    public final float scale;
    public final MainViewModel viewModel;
    public final int changedBits;

    /**
     * contentScale is stored as scale and handed to both sections unchanged.
     */
    public StoryLineLambda(User user, float contentScale, MainViewModel viewModel, int changedBits, int mode) {
        this.mode = mode;
        this.user = user;
        this.scale = contentScale;
        this.viewModel = viewModel;
        this.changedBits = changedBits;
    }

    /**
     * Compose passes a Composer and a changed integer; the integer is unboxed but not used, and
     * the stored bits go on instead.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        switch (mode) {
            case 0: {
                // changedBits reach the callee with the force bit set.
                StoryLineScreenKt.RecentInteractions(this.user, this.scale, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            }
            default: {
                StoryLineScreenKt.RelationshipOverview(this.user, this.scale, this.viewModel, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1));
                return Unit.INSTANCE;
            }
        }
    }
}
