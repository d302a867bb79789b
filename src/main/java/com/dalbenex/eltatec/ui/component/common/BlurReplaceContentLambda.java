/*
 * Captures the full argument list of one BlurReplaceAnimatedContent call, twenty-two values plus
 * four changed-flag words, so the call can be repeated with a fresh Composer. invoke receives the
 * Composer and an Integer. Both flags branches forward every field in the same order with the same
 * flag handling. The constructor and the call use one positional order, which differs from the
 * order the fields are declared in.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.animation.core.FiniteAnimationSpec;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class BlurReplaceContentLambda implements Function2 {
  /**
   * Typed as Object so any content value can be held. It is handed on uncast as the first
   * argument.
   */
  public final Object content$inlined;
  public final Modifier modifier$inlined;
  public final Alignment alignment$inlined;
  public final String label$inlined;
  public final Function1 onChange$inlined;
  public final FiniteAnimationSpec animationSpec$inlined;
  public final float progress$inlined;
  public final Function1 transform$inlined;
  public final Modifier contentModifier$inlined;
  /**
   * Declared first among the four booleans but taken last by the constructor, after enabled,
   * expanded and selected. It is also passed last of the four to BlurReplaceAnimatedContent. The
   * positional order in the constructor and the call is what matters, not the declaration order.
   */
  public final boolean visible$inlined;
  public final boolean enabled$inlined;
  public final boolean expanded$inlined;
  public final boolean selected$inlined;
  public final Function1 onDismiss$inlined;
  public final ProvidableCompositionLocal locals$inlined;
  public final PageSeekControl seekControl$inlined;
  public final Function1 onSeek$inlined;
  public final FiniteAnimationSpec fadeSpec$inlined;
  public final float scale$inlined;
  public final FiniteAnimationSpec sizeSpec$inlined;
  public final FiniteAnimationSpec offsetSpec$inlined;
  public final Function3 contentLambda$inlined;
  /**
   * Compose spreads changed bits for a long parameter list over several int words. invoke treats
   * these four words differently from one another.
   */
  public final int $changed$inlined;
  public final int $changed1$inlined;
  public final int $changed2$inlined;
  public final int $changed3$inlined;
  // 选择要重新调用的可组合函数。
  public final int flags;

  /**
   * Takes arguments in the same order that BlurReplaceAnimatedContent receives them and stores
   * each one unchanged. flags is stored first but only selects the branch in invoke.
   */
  public BlurReplaceContentLambda(
      Object content,
      Modifier modifier,
      Alignment alignment,
      String label,
      Function1 onChange,
      FiniteAnimationSpec animationSpec,
      float progress,
      Function1 transform,
      Modifier contentModifier,
      boolean enabled,
      boolean expanded,
      boolean selected,
      boolean visible,
      Function1 onDismiss,
      ProvidableCompositionLocal locals,
      PageSeekControl seekControl,
      Function1 onSeek,
      FiniteAnimationSpec fadeSpec,
      float scale,
      FiniteAnimationSpec sizeSpec,
      FiniteAnimationSpec offsetSpec,
      Function3 contentLambda,
      int changedFlags,
      int extraFlags,
      int changedFlags2,
      int changedFlags3,
      int flags) {
    this.flags = flags;
    this.content$inlined = content;
    this.modifier$inlined = modifier;
    this.alignment$inlined = alignment;
    this.label$inlined = label;
    this.onChange$inlined = onChange;
    this.animationSpec$inlined = animationSpec;
    this.progress$inlined = progress;
    this.transform$inlined = transform;
    this.contentModifier$inlined = contentModifier;
    this.enabled$inlined = enabled;
    this.expanded$inlined = expanded;
    this.selected$inlined = selected;
    this.visible$inlined = visible;
    this.onDismiss$inlined = onDismiss;
    this.locals$inlined = locals;
    this.seekControl$inlined = seekControl;
    this.onSeek$inlined = onSeek;
    this.fadeSpec$inlined = fadeSpec;
    this.scale$inlined = scale;
    this.sizeSpec$inlined = sizeSpec;
    this.offsetSpec$inlined = offsetSpec;
    this.contentLambda$inlined = contentLambda;
    this.$changed$inlined = changedFlags;
    this.$changed1$inlined = extraFlags;
    this.$changed2$inlined = changedFlags2;
    this.$changed3$inlined = changedFlags3;
  }

  private final Object invoke$0(Object p1, Object p2) {
    ProvidableCompositionLocal<Boolean> localKeptPageActive;
    // The first argument must be a Composer and the second a non-null Integer, or the cast or the
    // unboxing throws before the call is made.
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    localKeptPageActive = BlurReplaceAnimatedContentKt.getLocalKeptPageActive();
    // The first word gets bit 0 set before updateChangedFlags. The second and third go through
    // updateChangedFlags as they are, and the fourth is forwarded untouched. So stored words 4, 0,
    // 0, 2 arrive as updateChangedFlags(5), updateChangedFlags(0), updateChangedFlags(0) and 2.
    BlurReplaceAnimatedContentKt.BlurReplaceAnimatedContent(this.content$inlined, this.modifier$inlined,
        this.alignment$inlined, this.label$inlined, this.onChange$inlined,
        this.animationSpec$inlined, this.progress$inlined, this.transform$inlined,
        this.contentModifier$inlined, this.enabled$inlined, this.expanded$inlined, this.selected$inlined,
        this.visible$inlined, this.onDismiss$inlined, this.locals$inlined,
        this.seekControl$inlined, this.onSeek$inlined, this.fadeSpec$inlined,
        this.scale$inlined, this.sizeSpec$inlined, this.offsetSpec$inlined,
        this.contentLambda$inlined, composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1),
        RecomposeScopeImplKt.updateChangedFlags(this.$changed1$inlined),
        RecomposeScopeImplKt.updateChangedFlags(this.$changed2$inlined), this.$changed3$inlined);
    return Unit.INSTANCE;
  }

  private final Object invoke$1(Object p1, Object p2) {
    ProvidableCompositionLocal<Boolean> localKeptPageActive;
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    localKeptPageActive = BlurReplaceAnimatedContentKt.getLocalKeptPageActive();
    BlurReplaceAnimatedContentKt.BlurReplaceAnimatedContent(this.content$inlined, this.modifier$inlined,
        this.alignment$inlined, this.label$inlined, this.onChange$inlined,
        this.animationSpec$inlined, this.progress$inlined, this.transform$inlined,
        this.contentModifier$inlined, this.enabled$inlined, this.expanded$inlined, this.selected$inlined,
        this.visible$inlined, this.onDismiss$inlined, this.locals$inlined,
        this.seekControl$inlined, this.onSeek$inlined, this.fadeSpec$inlined,
        this.scale$inlined, this.sizeSpec$inlined, this.offsetSpec$inlined,
        this.contentLambda$inlined, composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1),
        RecomposeScopeImplKt.updateChangedFlags(this.$changed1$inlined),
        RecomposeScopeImplKt.updateChangedFlags(this.$changed2$inlined), this.$changed3$inlined);
    return Unit.INSTANCE;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    // The two branches make identical calls, so the outcome is the same for every flags value.
    switch (this.flags) {
      case 0:
        return invoke$0(p1, p2);
      default:
        return invoke$1(p1, p2);
    }
  }
}
