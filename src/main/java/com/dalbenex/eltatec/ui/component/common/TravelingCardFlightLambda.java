/*
 * Replays FlightGrabber with a new Composer, using the stored InteractiveCardFlight and Modifier.
 * Both flags branches make the same call with the same re-encoded changed flags, so every flags
 * value gives the same result.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TravelingCardFlightLambda implements Function2 {
  public final InteractiveCardFlight $flight$inlined;
  public final Modifier modifier$inlined;
  public final int $changed$inlined;
  // 选择要重新调用的可组合函数。
  public final int flags;

  /**
   * flags is assigned first but is used only by invoke to pick a branch. The flight, modifier and
   * changed word are stored as given.
   */
  public TravelingCardFlightLambda(InteractiveCardFlight flight, Modifier modifier, int changedFlags, int flags) {
    this.flags = flags;
    this.$flight$inlined = flight;
    this.modifier$inlined = modifier;
    this.$changed$inlined = changedFlags;
  }

  private final Object invoke$0(Object p1, Object p2) {
    // The cast of p1 and the unboxing of p2 throw unless the caller passes a Composer and a
    // non-null Integer.
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    InteractiveCardFlight flight = this.$flight$inlined;
    // Only one changed word is kept. It gets bit 0 set and is re-encoded, e.g. stored 8 becomes
    // updateChangedFlags(9).
    TravelingCardKt.FlightGrabber(flight, this.modifier$inlined, composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1));
    return Unit.INSTANCE;
  }

  private final Object invoke$1(Object p1, Object p2) {
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    InteractiveCardFlight flight = this.$flight$inlined;
    TravelingCardKt.FlightGrabber(flight, this.modifier$inlined, composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1));
    return Unit.INSTANCE;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    switch (this.flags) {
      case 0:
        return invoke$0(p1, p2);
      default:
        return invoke$1(p1, p2);
    }
  }
}
