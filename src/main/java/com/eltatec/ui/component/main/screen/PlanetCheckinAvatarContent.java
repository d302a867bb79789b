/*
 * Callback that redraws a check-in avatar marker. It forwards every captured value, in constructor
 * order, to PlanetCheckinAvatarMarker together with the composer Compose supplies.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PlanetCheckinAvatarContent implements Function2 {
    public final int changedBits;
    public final int changedBits2;
    public final PlanetAvatarLayoutGate layoutGate;
    /**
     * Passed on as a State object rather than its current value, so the marker reads the value
     * itself.
     */
    public final androidx.compose.runtime.State value;
    public final PlanetPostMarkerState markerState;
    public final Modifier modifier;
    public final Function0 onClick;
    public final java.lang.String label;
    public final boolean enabled;
    public final boolean flag;
    public final boolean selected;

    /**
     * The booleans are stored by position: the first goes to flag, the second to enabled and the
     * third to selected. Swapping them at a call site changes their meaning without a compile
     * error.
     */
    public PlanetCheckinAvatarContent(androidx.compose.runtime.State state, java.lang.String str, boolean z, PlanetPostMarkerState planetPostMarkerState, boolean z2, PlanetAvatarLayoutGate planetAvatarLayoutGate, boolean z3, Modifier modifier, Function0 function0, int i, int i2) {
        this.value = state;
        this.label = str;
        this.flag = z;
        this.markerState = planetPostMarkerState;
        this.enabled = z2;
        this.layoutGate = planetAvatarLayoutGate;
        this.selected = z3;
        this.modifier = modifier;
        this.onClick = function0;
        this.changedBits = i;
        this.changedBits2 = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The int that arrives with the composer is ignored, and the captured changedBits and
        // changedBits2 drive the call.
        Composer composer = (Composer) obj;
        ((Number) obj2).intValue();
        Composer composer2 = composer;
        // changedBits gets its lowest bit set and then goes through updateChangedFlags, while
        // changedBits2 is forwarded as it is.
        com.eltatec.ui.component.main.screen.PlanetCheckinMarkerKt.PlanetCheckinAvatarMarker(this.value, this.label, this.flag, this.markerState, this.enabled, this.layoutGate, this.selected, this.modifier, this.onClick, composer2, RecomposeScopeImplKt.updateChangedFlags(this.changedBits | 1), this.changedBits2);
        return Unit.INSTANCE;
    }
}
