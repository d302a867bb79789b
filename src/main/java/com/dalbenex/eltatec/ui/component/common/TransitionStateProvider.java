/*
 * Reads state from one stored object, interpreted according to flags. With 0 the object is a
 * Transition, and invoke returns a Triple of its current state, its target state and whether it is
 * running. With any other value the object is a State whose numeric value is returned as a Float.
 */
package com.dalbenex.eltatec.ui.component.common;

import androidx.compose.animation.core.Transition;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.State;

import kotlin.Triple;
import kotlin.jvm.functions.Function0;

public final class TransitionStateProvider implements Function0 {
  public final Object $this_updateTransition$inlined;
  // 选择返回过渡状态三元组还是展开进度。
  public final int flags;

  public TransitionStateProvider(Object source, int flags) {
    this.flags = flags;
    this.$this_updateTransition$inlined = source;
  }

  private final Object invoke$0() {
    Object transition = this.$this_updateTransition$inlined;
    // All three parts are read at call time, so the Triple is a snapshot of that moment.
    return new Triple(((Transition) transition).getCurrentState(), ((Transition) transition).getTargetState(),
        Boolean.valueOf(((Transition) transition).isRunning()));
  }

  private final Object invoke$1() {
    State state = (State) this.$this_updateTransition$inlined;
    ProvidableCompositionLocal<MenuExpansionState> localMenuExpansionState = FcExpandableMenuItemKt.getLocalMenuExpansionState();
    Object factor = state.getValue();
    // Works for any Number value, e.g. an Integer 1 becomes 1.0f; a non-Number value throws
    // ClassCastException.
    return Float.valueOf(((Number) factor).floatValue());
  }

  @Override
  public final Object invoke() {
    switch (this.flags) {
      case 0:
        return invoke$0();
      default:
        return invoke$1();
    }
  }
}
