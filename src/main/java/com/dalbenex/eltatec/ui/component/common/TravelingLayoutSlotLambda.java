/*
 * Replays TravelingLayoutSlot with a new Composer, using the label, card role and layout
 * parameters stored at construction. The two flags branches are the same call, so any flags value
 * gives the same result.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TravelingLayoutSlotLambda implements Function2 {
  public final String label$inlined;
  public final TravelingCardRole role$inlined;
  public final TravelingLayoutParameters layout$inlined;
  public final int $changed$inlined;
  // 选择要重新调用的可组合函数。
  public final int flags;

  /**
   * All three arguments are stored as given, with no null checks or copying here.
   */
  public TravelingLayoutSlotLambda(
      String label, TravelingCardRole role, TravelingLayoutParameters layout, int changedFlags, int flags) {
    this.flags = flags;
    this.label$inlined = label;
    this.role$inlined = role;
    this.layout$inlined = layout;
    this.$changed$inlined = changedFlags;
  }

  private final Object invoke$0(Object p1, Object p2) {
    // The cast of p1 and the unboxing of p2 throw if the caller passes anything but a Composer and
    // a non-null Integer.
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    // The one changed word is forced and re-encoded on each replay, e.g. stored 2 becomes
    // updateChangedFlags(3).
    TravelingLayoutContentKt.TravelingLayoutSlot(this.label$inlined, this.role$inlined, this.layout$inlined,
        composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1));
    return Unit.INSTANCE;
  }

  private final Object invoke$1(Object p1, Object p2) {
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    TravelingLayoutContentKt.TravelingLayoutSlot(this.label$inlined, this.role$inlined, this.layout$inlined,
        composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1));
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
