/*
 * Replays WikiContentsListKt.WikiDottedLeaderRecompose in a captured RowScope with a colour and a
 * Modifier, acting as a Function2 invoked with a Composer and an int.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function2;

public final class WikiContentsListWrapper implements Function2 {
    /**
     * Passed first on every replay, so each call gets the same row receiver.
     */
    public final RowScope rowScope;
    public final long color;
    public final Modifier modifier;
    public final int changedBits;
    public final int defaultBits;

    public WikiContentsListWrapper(RowScope rowScope, long color, Modifier modifier, int changedBits, int defaultBits) {
        this.rowScope = rowScope;
        this.color = color;
        this.modifier = modifier;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer)obj;
        ((Number)obj2).intValue();
        // The masks pass through unchanged.
        WikiContentsListKt.WikiDottedLeaderRecompose(this.rowScope, this.color, this.modifier, composer, this.changedBits, this.defaultBits);
        return kotlin.Unit.INSTANCE;
    }
}
