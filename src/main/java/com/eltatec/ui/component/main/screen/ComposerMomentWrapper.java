/*
 * Holds the arguments for one of two composable calls and replays that call when invoked with a
 * Composer and an int. The constructor picks the target. The one taking a String fixes mode 1 and
 * later calls PlanetMapScreenKt.SquareMapPostAvatarMarker. The one taking a ZonedDateTime fixes
 * mode 0 and calls ComposerTimePresentationKt.ComposerMomentEditor. Five Object fields are shared
 * between the two shapes, so each holds a different type depending on mode, and invoke casts them
 * back according to that mode.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.State;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.geometry.Rect;

import java.time.ZonedDateTime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * mode is only ever 0 or 1, since each constructor writes a constant; invoke sends every value
 * other than 0 to its default branch.
 */
public final class ComposerMomentWrapper implements Function2 {
    public final Object value;
    public final boolean enabled;
    public final Function0 onClick;
    /**
     * In mode 1 bounds holds the State, in mode 0 the Rect; markerState, layoutGate and modifier
     * likewise carry the left-handle, right-handle and label-drag-end callbacks in mode 0.
     */
    public final Object bounds;
    public final Object markerState;
    public final Object layoutGate;
    public final Object modifier;
    public final int changedBits;
    public final int defaultBits;
    public final int mode;

    /**
     * The marker constructor: the text lands in value and the State in bounds, which the default
     * branch of invoke casts back to String and State.
     */
    public ComposerMomentWrapper(String text, State state, PlanetPostMarkerState markerState, PlanetAvatarLayoutGate layoutGate, boolean enabled, Modifier modifier, Function0 onClick, int changedBits, int defaultBits) {
        this.mode = 1;
        this.value = text;
        this.bounds = state;
        this.markerState = markerState;
        this.layoutGate = layoutGate;
        this.enabled = enabled;
        this.modifier = modifier;
        this.onClick = onClick;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // mode and the shared fields are set together by one constructor and are final, so each
        // branch casts the fields to exactly the types its constructor stored.
        switch (this.mode) {
            case 0: {
            ZonedDateTime moment = (ZonedDateTime)this.value;
            Rect bounds = (Rect)this.bounds;
            Function1 onLeftHandleDrag = (Function1)this.markerState;
            Function1 onRightHandleDrag = (Function1)this.layoutGate;
            Function1 onLabelDragEnd = (Function1)this.modifier;
            Composer composer = (Composer)obj;
            ((Number)obj2).intValue();
            // Bit 0 is set on the captured mask before updateChangedFlags, while defaultBits goes
            // to the editor as captured.
            int changedBits = RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1);
            ComposerTimePresentationKt.ComposerMomentEditor(moment, this.enabled, this.onClick, bounds, onLeftHandleDrag, onRightHandleDrag, onLabelDragEnd, composer, changedBits, this.defaultBits);
            return Unit.INSTANCE;        }
            default: {
            String text = (String)this.value;
            State state = (State)this.bounds;
            PlanetPostMarkerState markerState = (PlanetPostMarkerState)this.markerState;
            PlanetAvatarLayoutGate layoutGate = (PlanetAvatarLayoutGate)this.layoutGate;
            Modifier modifier = (Modifier)this.modifier;
            Composer composer = (Composer)obj;
            ((Number)obj2).intValue();
            // Like mode 0, this forces the low bit and normalises the captured changed mask.
            int changedBits = RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1);
            PlanetMapScreenKt.SquareMapPostAvatarMarker(text, state, markerState, layoutGate, this.enabled, modifier, this.onClick, composer, changedBits, this.defaultBits);
            return Unit.INSTANCE;        }
        }
    }

    /**
     * The editor constructor: enabled and onClick go to their own fields, while the three drag
     * callbacks are parked in markerState, layoutGate and modifier in that order.
     */
    public ComposerMomentWrapper(ZonedDateTime moment, boolean enabled, Function0 onClick, Rect bounds, Function1 onLeftHandleDrag, Function1 onRightHandleDrag, Function1 onLabelDragEnd, int changedBits, int defaultBits) {
        this.mode = 0;
        this.value = moment;
        this.enabled = enabled;
        this.onClick = onClick;
        this.bounds = bounds;
        this.markerState = onLeftHandleDrag;
        this.layoutGate = onRightHandleDrag;
        this.modifier = onLabelDragEnd;
        this.changedBits = changedBits;
        this.defaultBits = defaultBits;
    }
}
