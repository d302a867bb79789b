/*
 * One recompose lambda serves two composables, chosen by mode. Modes 0 and 1 replay
 * ExpressiveContentText with a text, an effect name, a style and an alignment. Mode 2 comes from
 * the byte-array constructor and replays RiveNpc with Rive bytes, an asset, an annotation map and
 * a callback. The shared fields hold whichever argument set their constructor stored, so each
 * branch casts them back to those types.
 */
package com.dalbenex.eltatec.utils;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.style.TextAlign;

import com.dalbenex.eltatec.data.model.websocket.GeoGameRiveAsset;
import com.eltatec.ui.component.main.screen.ExperienceRiveAnnotationsKt;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ExpressiveOrRiveComposable implements Function2 {
    /**
     * Holds a TextAlign in text mode and a Function1 callback in Rive mode.
     */
    public final Object alignOrCallback;
    /**
     * Holds the text String in text mode and the Rive byte array in Rive mode.
     */
    public final Serializable contentA;
    /**
     * The first constructor has to be given 0 or 1. Any other value sends its String fields into
     * the Rive branch, which casts them to byte[] and GeoGameRiveAsset.
     */
    public final int mode;

    /**
     * Holds the effect String in text mode and the GeoGameRiveAsset in Rive mode.
     */
    public final Serializable contentB;
    public final Modifier modifier;

    /**
     * Holds a TextStyle in text mode and the annotations Map in Rive mode.
     */
    public final Object styleOrMap;

    public final int changedFlags;

    /**
     * Text-mode constructor. The caller picks the mode, and there is no defaultFlags because
     * ExpressiveContentText is not given one.
     */
    public ExpressiveOrRiveComposable(String text, String effect, Modifier modifier, TextStyle textStyle, TextAlign textAlign, int changedFlags, int mode) {
        this.mode = mode;
        this.contentA = text;
        this.contentB = effect;
        this.modifier = modifier;
        this.styleOrMap = textStyle;
        this.alignOrCallback = textAlign;
        this.changedFlags = changedFlags;
    }

    /**
     * Rive-mode constructor. mode is fixed at 2, so invoke always takes the default branch for
     * these instances.
     */
    public ExpressiveOrRiveComposable(byte[] riveBytes, GeoGameRiveAsset asset, Map annotations, Modifier modifier, Function1 callback, int changedFlags) {
        this.mode = 2;
        this.contentA = riveBytes;
        this.contentB = asset;
        this.styleOrMap = annotations;
        this.modifier = modifier;
        this.alignOrCallback = callback;
        this.changedFlags = changedFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Unit unit = Unit.INSTANCE;
        int changedFlags = this.changedFlags;
        Object alignOrCallback = this.alignOrCallback;
        Object styleOrMap = this.styleOrMap;
        Serializable contentB = this.contentB;
        Serializable contentA = this.contentA;
        
        switch (mode) {
            case 0: {
                Set<String> set = ExpressiveContentTextKt.expressiveEffectNames;
                // Modes 0 and 1 make the same call with the same arguments. Neither reads the p2
                // int. The stored flags are sent with 1 ORed in, so a value of 8 becomes 9.
                ExpressiveContentTextKt.ExpressiveContentText_ajvHFPo((String) contentA, (String) contentB, this.modifier, (TextStyle) styleOrMap, (TextAlign) alignOrCallback, (Composer) p1, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1));
                return unit;
            }
            case 1: {
                Set<String> set = ExpressiveContentTextKt.expressiveEffectNames;
                ExpressiveContentTextKt.ExpressiveContentText_ajvHFPo((String) contentA, (String) contentB, this.modifier, (TextStyle) styleOrMap, (TextAlign) alignOrCallback, (Composer) p1, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1));
                return unit;
            }
            // Any mode other than 0 or 1 lands here. Its flags go through with the forced bit.
            default:
                ((Number) p2).intValue();
                ExperienceRiveAnnotationsKt.RiveNpc((byte[]) contentA, (GeoGameRiveAsset) contentB, (Map) styleOrMap, this.modifier, (Function1) alignOrCallback, (Composer) p1, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return unit;
        }
    }
}
