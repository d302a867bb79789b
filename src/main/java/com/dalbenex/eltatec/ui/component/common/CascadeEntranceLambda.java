/*
 * Replays CascadeEntrance_WH_ejsw with a new Composer, using the visibility, index, content key,
 * modifier, alpha and content stored at construction. Both flags branches run the same call, so
 * the result is the same for every flags value. The first changed word is forced and re-encoded on
 * each replay; the second is passed on as stored.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CascadeEntranceLambda implements Function2 {
  public final boolean visible$inlined;
  public final int index$inlined;
  /**
   * Held as Object and forwarded uncast, so any key type the target accepts can be stored.
   */
  public final Object contentKey$inlined;
  public final Modifier modifier$inlined;
  public final float alpha$inlined;
  /**
   * Forwarded as the content argument; it is never invoked in this class.
   */
  public final Function2 content$inlined;
  public final int $changed$inlined;
  public final int $changed1$inlined;
  // 选择要重新调用的可组合函数。
  public final int flags;

  public CascadeEntranceLambda(
      boolean visible,
      int index,
      Object contentKey,
      Modifier modifier,
      float alpha,
      Function2 content,
      int changedFlags,
      int extraFlags,
      int flags) {
    this.flags = flags;
    this.visible$inlined = visible;
    this.index$inlined = index;
    this.contentKey$inlined = contentKey;
    this.modifier$inlined = modifier;
    this.alpha$inlined = alpha;
    this.content$inlined = content;
    this.$changed$inlined = changedFlags;
    this.$changed1$inlined = extraFlags;
  }

  private final Object invoke$0(Object p1, Object p2) {
    // p1 must be a Composer and p2 a non-null Integer; the Integer's value is read and dropped.
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    ProvidableCompositionLocal<Boolean> localCascadeRevealed = CascadeEntranceKt.getLocalCascadeRevealed();
    // For stored words 6 and 1 the call receives updateChangedFlags(7) and 1.
    CascadeEntranceKt.CascadeEntrance_WH_ejsw(this.visible$inlined, this.index$inlined, this.contentKey$inlined,
        this.modifier$inlined, this.alpha$inlined, this.content$inlined, composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1), this.$changed1$inlined);
    return Unit.INSTANCE;
  }

  private final Object invoke$1(Object p1, Object p2) {
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    ProvidableCompositionLocal<Boolean> localCascadeRevealed = CascadeEntranceKt.getLocalCascadeRevealed();
    CascadeEntranceKt.CascadeEntrance_WH_ejsw(this.visible$inlined, this.index$inlined, this.contentKey$inlined,
        this.modifier$inlined, this.alpha$inlined, this.content$inlined, composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1), this.$changed1$inlined);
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
