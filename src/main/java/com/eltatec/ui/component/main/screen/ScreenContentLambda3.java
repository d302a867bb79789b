/*
 * Replays one of two composables with arguments captured at construction. The first constructor
 * serves modes 0 and 1, which both build SquareCreateScreen from layout tokens, button and icon
 * sizes, scope items, a visual style, two callbacks and an editable flag. The second constructor
 * fixes mode 2 and builds ScrollTransitionContainer around a viewport. Both shapes share loosely
 * typed fields, so invoke casts them back according to mode.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.foundation.gestures.Orientation;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.data.model.DynamicLayout;
import com.dalbenex.eltatec.ui.component.common.ScrollTransitionContainerKt;
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

public final class ScreenContentLambda3 implements Function2 {
    /**
     * Only 0 and 1 suit the first constructor; any other value takes the default branch, whose
     * casts expect the second constructor's argument types.
     */
    public final int mode;
    public final Object subject;
    public final float primaryFloat;
    public final float secondaryFloat;
    public final Object items;
    public final Object label;
    public final Object onSelect;
    /**
     * Declared as the general Function type because it holds a one-argument callback in modes 0
     * and 1 and a four-argument content lambda in mode 2.
     */
    public final Function onChange;
    public final boolean enabled;
    public final int changedBits;
    public final int extraFlags;

    public ScreenContentLambda3(DynamicLayout tokens, float buttonSize, float iconSize, List enabledScopeItems, String extraVisualStyle, Function1 onPresentation, Function1 onScopeChange, boolean isPresentationEditable, int changedBits, int extraFlags, int mode) {
        this.mode = mode;
        this.subject = tokens;
        this.primaryFloat = buttonSize;
        this.secondaryFloat = iconSize;
        this.items = enabledScopeItems;
        this.label = extraVisualStyle;
        this.onSelect = onPresentation;
        this.onChange = onScopeChange;
        this.enabled = isPresentationEditable;
        this.changedBits = changedBits;
        this.extraFlags = extraFlags;
    }

    /**
     * In this shape, subject is the viewport, items the modifier, label the content padding,
     * onSelect the snap orientation, primaryFloat the padding, secondaryFloat the snap offset,
     * enabled the snap flag and onChange the content lambda.
     */
    public ScreenContentLambda3(VerticalScrollTransitionViewport viewport, Modifier modifier, PaddingValues contentPadding, Orientation snapOrientation, float padding, float snapOffset, boolean snapEnabled, Function4 content, int changedBits, int extraFlags) {
        this.mode = 2;
        this.subject = viewport;
        this.items = modifier;
        this.label = contentPadding;
        this.onSelect = snapOrientation;
        this.primaryFloat = padding;
        this.secondaryFloat = snapOffset;
        this.enabled = snapEnabled;
        this.onChange = content;
        this.changedBits = changedBits;
        this.extraFlags = extraFlags;
    }

    /**
     * Every branch passes changedBits with the force bit set and extraFlags unchanged; the
     * incoming changed integer is only unboxed.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        ((Integer) p2).intValue();
        switch (mode) {
            case 0: {
                SquareCreateScreenKt.SquareCreateScreen_eWuZFaY((DynamicLayout) this.subject, this.primaryFloat, this.secondaryFloat, (List) this.items, (String) this.label, (Function1) this.onSelect, (Function1) this.onChange, this.enabled, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.extraFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                SquareCreateScreenKt.SquareCreateScreen_eWuZFaY((DynamicLayout) this.subject, this.primaryFloat, this.secondaryFloat, (List) this.items, (String) this.label, (Function1) this.onSelect, (Function1) this.onChange, this.enabled, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.extraFlags);
                return Unit.INSTANCE;
            }
            default: {
                ScrollTransitionContainerKt.ScrollTransitionContainer_tOXsyB8((VerticalScrollTransitionViewport) this.subject, (Modifier) this.items, (PaddingValues) this.label, (Orientation) this.onSelect, this.primaryFloat, this.secondaryFloat, this.enabled, (Function4) this.onChange, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.extraFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
