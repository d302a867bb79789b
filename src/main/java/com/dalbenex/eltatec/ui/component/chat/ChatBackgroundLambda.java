/*
 * Replays one of two composables with a new Composer, chosen by flags. With 0 it calls
 * ChatGradientBackground, casting style$inlined to ChatGradientStyle. Any other value calls
 * DebugMetricText, casting the same field to String. The constructor's first argument must
 * therefore match the flags value, or the cast in invoke throws ClassCastException. The first
 * changed word is forced and re-encoded; the second is passed on unchanged.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceOverlayKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ChatBackgroundLambda implements Function2 {
  public final Object style$inlined;
  public final Modifier modifier$inlined;
  public final int $changed$inlined;
  public final int $changed1$inlined;
  // 选择要重新调用的可组合函数。
  public final int flags;

  public ChatBackgroundLambda(Object style, Modifier modifier, int changedFlags, int extraFlags, int flags) {
    this.flags = flags;
    this.style$inlined = style;
    this.modifier$inlined = modifier;
    this.$changed$inlined = changedFlags;
    this.$changed1$inlined = extraFlags;
  }

  private final Object invoke$0(Object p1, Object p2) {
    ChatGradientStyle style = (ChatGradientStyle) this.style$inlined;
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    // For stored words 2 and 5 the call receives updateChangedFlags(3) and 5.
    ChatGradientBackgroundKt.ChatGradientBackground(style, this.modifier$inlined, composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1), this.$changed1$inlined);
    return Unit.INSTANCE;
  }

  private final Object invoke$1(Object p1, Object p2) {
    String text = (String) this.style$inlined;
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    DebugPerformanceOverlayKt.DebugMetricText(text, this.modifier$inlined, composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1), this.$changed1$inlined);
    return Unit.INSTANCE;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    // Values other than 0 and 1 fall through to the DebugMetricText branch, the same as 1.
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
