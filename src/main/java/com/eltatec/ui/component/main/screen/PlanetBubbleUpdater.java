/*
 * A callback that pushes the current open state into the captured PlanetBubblePresentation by
 * calling updateOpen with the long-press flag and a second flag derived from the avatar state.
 * Both ids behave identically.
 */
package com.eltatec.ui.component.main.screen;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlanetBubbleUpdater implements Function0 {
   public final int $$id;
   public final Integer $avatarIndex;
   public final PlanetAvatarLayoutGate $avatarLayoutGate;
   public final boolean $isLongPressOpen;
   public final PlanetBubblePresentation $presentation;

   public PlanetBubbleUpdater(PlanetBubblePresentation planetBubblePresentation, boolean z, Integer num, PlanetAvatarLayoutGate planetAvatarLayoutGate, int i) {
        this.$$id = i;
        this.$presentation = planetBubblePresentation;
        this.$isLongPressOpen = z;
        this.$avatarIndex = num;
        this.$avatarLayoutGate = planetAvatarLayoutGate;
   }

    @Override
    public final Object invoke() {
        int i = this.$$id;
        // This flag starts true and is cleared only when there is no avatar index and the compact
        // avatar has not been laid out yet.
        boolean z = true;
        PlanetAvatarLayoutGate planetAvatarLayoutGate = this.$avatarLayoutGate;
        Integer num = this.$avatarIndex;
        boolean z2 = this.$isLongPressOpen;
        PlanetBubblePresentation planetBubblePresentation = this.$presentation;
        switch (i) {
            case 0:
                // Worked cases: an index of 3 gives true whatever the gate says. A null index with
                // the compact avatar laid out gives true. A null index before layout gives false.
                if (num == null && !planetAvatarLayoutGate.getCompactAvatarLaidOut()) {
                    z = false;
                }
                planetBubblePresentation.updateOpen(z2, z);
                return Unit.INSTANCE;
            default:
                if (num == null && !planetAvatarLayoutGate.getCompactAvatarLaidOut()) {
                    z = false;
                }
                planetBubblePresentation.updateOpen(z2, z);
                return Unit.INSTANCE;
        }
    }
}
