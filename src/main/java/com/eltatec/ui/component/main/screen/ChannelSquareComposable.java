/*
 * Restart callback that redraws one of two ChannelSquareScreenKt composables for a MainViewModel,
 * a float size and a String. Before the call, the stored changedFlags are re-marked through
 * updateChangedFlags. The kind passed at construction fixes which composable runs.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Kind 0 renders ChannelPosts. Every other kind renders ChannelOverview. Both return Unit.
 */
public final class ChannelSquareComposable implements Function2 {
    // Selects which composable invoke() renders.
    public final int kind;
    public final MainViewModel viewModel;
    public final float size;
    public final String text;
    /**
     * Raw changed-flags word captured at construction. invoke ORs in bit 0 before handing it to
     * updateChangedFlags, so a stored 6 is sent as updateChangedFlags(7).
     */
    public final int changedFlags;

    public ChannelSquareComposable(MainViewModel mainViewModel, float f, String str, int i, int i2) {
        this.kind = i2;
        this.viewModel = mainViewModel;
        this.size = f;
        this.text = str;
        this.changedFlags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        int changedFlags = this.changedFlags;
        String str = this.text;
        float f = this.size;
        MainViewModel mainViewModel = this.viewModel;
        Composer composer = (Composer) obj;
        Integer num = (Integer) obj2;
        switch (kind) {
            case 0:
                // Kind 0 sets bit 0 before updateChangedFlags and only null-checks the Integer.
                num.getClass();
                ChannelSquareScreenKt.ChannelPosts_rAjV9yQ(mainViewModel, f, str, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1));
                return Unit.INSTANCE;
            default:
                // Unboxing a null Integer throws NullPointerException, which is the same result as
                // the getClass() check in kind 0. The value itself is discarded.
                num.intValue();
                ChannelSquareScreenKt.ChannelOverview_rAjV9yQ(mainViewModel, f, str, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
