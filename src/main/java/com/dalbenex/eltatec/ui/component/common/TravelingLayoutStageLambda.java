/*
 * Replays TravelingLayoutOnStage with a new Composer, using stored text, progress, width and a
 * boolean. Flags 0, 1 and every other value all end in the same call.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TravelingLayoutStageLambda implements Function2 {
  public final String text$inlined;
  public final float progress$inlined;
  public final float width$inlined;
  /**
   * Stored as a boolean and passed as the fourth argument, after width.
   */
  public final boolean height$inlined;
  public final int $changed$inlined;
  // 选择要重新调用的可组合函数。
  public final int flags;

  public TravelingLayoutStageLambda(String text, float progress, float width, boolean height, int changedFlags,
      int flags) {
    this.flags = flags;
    this.text$inlined = text;
    this.progress$inlined = progress;
    this.width$inlined = width;
    this.height$inlined = height;
    this.$changed$inlined = changedFlags;
  }

  private final Object invoke$0(Object p1, Object p2) {
    // The cast of p1 and the unboxing of p2 throw unless a Composer and a non-null Integer are
    // passed.
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    // Only the one changed word is forced and re-encoded, e.g. stored 4 becomes
    // updateChangedFlags(5).
    TravelingLayoutContentKt.TravelingLayoutOnStage(this.text$inlined, this.progress$inlined, this.width$inlined,
        this.height$inlined, composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1));
    return Unit.INSTANCE;
  }

  private final Object invoke$1(Object p1, Object p2) {
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    TravelingLayoutContentKt.TravelingLayoutOnStage(this.text$inlined, this.progress$inlined, this.width$inlined,
        this.height$inlined, composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1));
    return Unit.INSTANCE;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    // Case 1 and the default run the same method, so flags 1, 2 or -1 behave alike, and case 0
    // makes an identical call.
    switch (this.flags) {
      case 0:
        return invoke$0(p1, p2);
      case 1:
        return invoke$1(p1, p2);
      default:
        return invoke$1(p1, p2);
    }
  }
}
