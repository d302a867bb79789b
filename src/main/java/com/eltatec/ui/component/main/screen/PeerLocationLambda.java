/*
 * Replays one of two peer location annotation composables with a stored peer name and location
 * snapshot. Variant 0 chooses OnlinePeerLocationAnnotation and any other value chooses
 * OnlineModePeerLocationAnnotation.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.data.model.websocket.OnlineModePeerLocationSnapshot;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PeerLocationLambda implements Function2 {
    public final int variant;
    public final String peerName;
    public final OnlineModePeerLocationSnapshot snapshot;

    public final int changed;

    public PeerLocationLambda(String peerName, OnlineModePeerLocationSnapshot snapshot, int changed, int variant) {
        this.variant = variant;
        this.peerName = peerName;
        this.snapshot = snapshot;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        ((Number) flags).intValue();
        switch (this.variant) {
            case 0:
                // Neither call takes a defaults mask, so only the changed mask, with its lowest
                // bit set, is passed.
                PlanetMapScreenKt.OnlinePeerLocationAnnotation(this.peerName, this.snapshot, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
            default:
                PlanetMapScreenKt.OnlineModePeerLocationAnnotation(this.peerName, this.snapshot, (Composer) composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
                return Unit.INSTANCE;
        }
    }
}
