/*
 * Size-keyed spec provider: invoke takes a start and a target IntSize and returns the one
 * FiniteAnimationSpec given at construction, whatever the sizes are.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.animation.core.FiniteAnimationSpec;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.unit.IntSize;

import kotlin.jvm.functions.Function2;

public final class IntSizeSpecProvider implements Function2 {
  public final FiniteAnimationSpec spec$inlined;

  public IntSizeSpecProvider(FiniteAnimationSpec spec) {
    this.spec$inlined = spec;
  }

  private final Object invoke$0(Object p1, Object p2) {
    // Both arguments are cast, so a non-IntSize argument throws even though the sizes do not
    // affect the result.
    IntSize size = (IntSize) p1;
    IntSize targetSize = (IntSize) p2;
    ProvidableCompositionLocal<Boolean> keptPageActive = BlurReplaceAnimatedContentKt.getLocalKeptPageActive();
    return this.spec$inlined;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    return invoke$0(p1, p2);
  }
}
