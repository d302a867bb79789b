/*
 * Captures the arguments of MediaPlayerPanelKt.playbackRow, a changed mask and a defaults mask. On
 * invoke it calls playbackRow again with them and the supplied Composer.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class MediaPlayerPanelLambda implements Function2 {
    public final Modifier modifier;
    public final Function0 onClick;
    /**
     * position and duration are forwarded as they are; nothing here checks that position lies
     * within duration.
     */
    public final long position;
    public final long duration;
    public final int changed;
    public final String title;
    /**
     * Passed through untouched, unlike changed, which is adjusted before each call.
     */
    public final int defaults;
    public final boolean playing;
    public final String subtitle;

    public MediaPlayerPanelLambda(String str, String str2, boolean z, long j, long j2, Modifier modifier, Function0 function0, int i, int i2) {
        this.title = str;
        this.subtitle = str2;
        this.playing = z;
        this.position = j;
        this.duration = j2;
        this.modifier = modifier;
        this.onClick = function0;
        this.changed = i;
        this.defaults = i2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        // Sets the lowest bit of changed and runs it through updateChangedFlags; the second invoke
        // argument is unboxed and ignored.
        MediaPlayerPanelKt.playbackRow(this.title, this.subtitle, this.playing, this.position, this.duration, this.modifier, this.onClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }
}
