/*
 * Replays PlanetSymbolIconKt.PlanetSymbolIcon_3f6hBDE with values captured at construction: an
 * icon, its animation, an active flag, a Modifier, a colour, a content description and a Brush. It
 * acts as a Function2 invoked with a Composer and an int.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.vector.ImageVector;

import com.dalbenex.eltatec.data.model.websocket.PlanetIconAnimation;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlanetSymbolIconWrapper implements Function2 {
    public final ImageVector icon;
    public final PlanetIconAnimation animation;
    public final boolean isActive;
    public final Modifier modifier;
    /**
     * Kept as a raw long and forwarded unchanged; no conversion happens here.
     */
    public final long color;
    /**
     * contentDescription and brush go through as stored, null included if a caller passed null.
     */
    public final String contentDescription;
    public final Brush brush;
    public final int changedBits;
    public final int defaultBits;

    public PlanetSymbolIconWrapper(ImageVector icon, PlanetIconAnimation animation, boolean isActive, Modifier modifier, long color, String contentDescription, Brush brush, int changedBits, int defaultBits) {
        this.icon = icon;
        this.animation = animation;
        this.isActive = isActive;
        this.modifier = modifier;
        this.color = color;
        this.contentDescription = contentDescription;
        this.brush = brush;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer)obj;
        ((Number)obj2).intValue();
        // Bit 0 of the captured mask is set before updateChangedFlags; defaultBits follows
        // unmodified as the last argument.
        int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1);
        PlanetSymbolIconKt.PlanetSymbolIcon_3f6hBDE(this.icon, this.animation, this.isActive, this.modifier, this.color, this.contentDescription, this.brush, composer, changedFlags, this.defaultBits);
        return Unit.INSTANCE;
    }
}
