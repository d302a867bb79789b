/*
 * Static helpers for composable code that must step out of or into a replace group on the composer
 * around a single call.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.animation.core.AnimationVector1D;
import androidx.compose.animation.core.VectorConvertersKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.GraphicsLayerModifierKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.unit.Dp;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

public final class ChatUiHelpers {
    /**
     * Closes the caller's open replace group, applies graphicsLayer, then opens a new group keyed
     * by composerKey, so the caller must have a group open and must close the new one later.
     */
    public static Modifier applyGraphicsLayer(Modifier modifier, Function1 block, Composer composer, int composerKey) {
        composer.endReplaceGroup();
        Modifier layered = GraphicsLayerModifierKt.graphicsLayer(modifier, block);
        composer.startReplaceGroup(composerKey);
        return layered;
    }

    /**
     * Returns the larger of target and floor; e.g. floor 8 with target 4.dp gives 8.dp, and target
     * 12.dp stays 12.dp.
     */
    public static Comparable clampDpAtLeast(float floor, Dp target) {
        // The floor is wrapped as a Dp (through Dp's vector converter, as Java cannot box a Dp) so
        // both values share one type.
        return RangesKt.coerceAtLeast(target, (Dp) VectorConvertersKt.getVectorConverter(Dp.Companion).getConvertFromVector().invoke(new AnimationVector1D(floor)));
    }

    /**
     * Wraps the string lookup in its own replace group on composer and closes it before returning,
     * while the lookup itself runs on composer2 with composerKey2.
     */
    public static String stringResourceAt(Composer composer, int composerKey, int resId, Composer composer2, int composerKey2) {
        composer.startReplaceGroup(composerKey);
        String text = StringResources_androidKt.stringResource(resId, composer2, composerKey2);
        composer.endReplaceGroup();
        return text;
    }
}
