/*
 * Holds the arguments for one of three composables and replays the call when the Compose runtime
 * invokes it with a Composer. Id 0 renders PublicationValue, id 1 MediaPlayerContent and id 2
 * PlanetEventAnnotation. Each constructor fixes the id, so the overload used decides which
 * composable runs. The two Object fields change meaning with the id, and invoke casts them back to
 * the types that constructor stored. The second invoke argument is ignored.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableDispatchLambda implements Function2 {
    public final int $id;
    /**
     * primaryArg holds the PublicationWord.Value for id 0, the first String for id 1 and the
     * MapTransitionItem for id 2.
     */
    public final Object primaryArg;
    /**
     * secondaryArg holds the Function3 for id 0, the second String for id 1 and the
     * PlanetViewModel for id 2.
     */
    public final Object secondaryArg;
    public final long longValue;
    public final boolean flag;
    public final int $$changed;

    /**
     * Sets id 1 and keeps both strings in order, so the first String becomes primaryArg and is
     * passed first to MediaPlayerContent.
     */
    public ComposableDispatchLambda(long j, String str, String str2, boolean z, int i) {
        this.$id = 1;
        this.primaryArg = str;
        this.secondaryArg = str2;
        this.longValue = j;
        this.flag = z;
        this.$$changed = i;
    }

    public ComposableDispatchLambda(MapTransitionItem mapTransitionItem, boolean z, long j, PlanetViewModel planetViewModel, int i) {
        this.$id = 2;
        this.primaryArg = mapTransitionItem;
        this.flag = z;
        this.longValue = j;
        this.secondaryArg = planetViewModel;
        this.$$changed = i;
    }

    public ComposableDispatchLambda(boolean z, PublicationWord.Value value, long j, Function3 function3, int i) {
        this.$id = 0;
        this.flag = z;
        this.primaryArg = value;
        this.longValue = j;
        this.secondaryArg = function3;
        this.$$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.$id) {
            case 0:
                {
                    PublicationWord.Value value = (PublicationWord.Value) this.primaryArg;
                    // Bit 0 of $$changed is set before updateChangedFlags, and the cast of
                    // primaryArg matches what the id 0 constructor stored.
                    ComposerPublishingOptionsKt.PublicationValue(this.flag, value, this.longValue, (Function3) this.secondaryArg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                    return Unit.INSTANCE;
                }
            case 1:
                MediaPlayerPanelKt.MediaPlayerContent((String) this.primaryArg, (String) this.secondaryArg, this.longValue, this.flag, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                return Unit.INSTANCE;
            // The constructors set only 0, 1 or 2, so only id 2 reaches here. Like id 1 it sets
            // bit 0 of $$changed.
            default:
                {
                    MapTransitionItem mapTransitionItem = (MapTransitionItem) this.primaryArg;
                    PlanetMapScreenKt.PlanetEventAnnotation(mapTransitionItem, this.flag, this.longValue, (PlanetViewModel) this.secondaryArg, (Composer) obj, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                    return Unit.INSTANCE;
                }
        }
    }
}
