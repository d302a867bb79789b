/*
 * Replays TravelingCardStage_vJenqF0 with a new Composer, using a stored flight key, progress and
 * modifier. Both branches are the same call, so the flags value does not change the outcome. Two
 * changed words are kept and handled differently on each replay.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.animation.SharedTransitionScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TravelingCardStageLambda implements Function2 {
  /**
   * Stored as a primitive long and passed straight through as the first argument.
   */
  public final long $idFlightKey$inlined;
  public final float progress$inlined;
  public final Modifier modifier$inlined;
  public final int $changed$inlined;
  public final int $changed1$inlined;
  // 选择要重新调用的可组合函数。
  public final int flags;

  public TravelingCardStageLambda(long idFlightKey, float progress, Modifier modifier, int changedFlags, int extraFlags,
      int flags) {
    this.flags = flags;
    this.$idFlightKey$inlined = idFlightKey;
    this.progress$inlined = progress;
    this.modifier$inlined = modifier;
    this.$changed$inlined = changedFlags;
    this.$changed1$inlined = extraFlags;
  }

  private final Object invoke$0(Object p1, Object p2) {
    // p1 must be a Composer and p2 a non-null Integer, or the cast or the unboxing throws before
    // anything is drawn.
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    // The first changed word gets the forced bit and is re-encoded; the second is forwarded as
    // stored, e.g. stored 0 and 3 become updateChangedFlags(1) and 3.
    TravelingCardKt.TravelingCardStage_vJenqF0(this.$idFlightKey$inlined, this.progress$inlined, this.modifier$inlined,
        composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1), this.$changed1$inlined);
    return Unit.INSTANCE;
  }

  private final Object invoke$1(Object p1, Object p2) {
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    TravelingCardKt.TravelingCardStage_vJenqF0(this.$idFlightKey$inlined, this.progress$inlined, this.modifier$inlined,
        composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1), this.$changed1$inlined);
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
