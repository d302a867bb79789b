/*
 * Calls one of four wrapper composables that each take only a content lambda, packaged as a
 * (Composer, Int) function for a recompose-scope restart. mode picks the composable, and any value
 * above 2 goes to the screenshot-export layout. Every branch reuses the saved changedFlags with
 * its low bit set and ignores the incoming _changed value.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.common.MasterModeKt;
import com.dalbenex.eltatec.utils.ButtonUtilsKt;
import com.dalbenex.eltatec.utils.DynamicLayoutExportKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ChatComposableWrapper implements Function2 {
    public final int mode;
    public final Function2 content;
    public final int changedFlags;

    /**
     * Parameter order is flags, mode, content, unlike the field order, so callers must not swap
     * the two ints.
     */
    public ChatComposableWrapper(int changedFlags, int mode, Function2 content) {
        this.mode = mode;
        this.content = content;
        this.changedFlags = changedFlags;
    }

    private final Object invoke(Composer _composer, int _changed) {
        switch (this.mode) {
            case 0:
                ChatAppearanceKt.ChatTheme(this.content, _composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 1:
                MasterModeKt.Prompt(this.content, _composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            case 2:
                ButtonUtilsKt.NavigationControlEntrance(this.content, _composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                DynamicLayoutExportKt.ExportScreenshotLayout(this.content, _composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Object invoke(Object _composer, Object _changed) {
        return this.invoke((Composer) _composer, ((Number) _changed).intValue());
    }
}
