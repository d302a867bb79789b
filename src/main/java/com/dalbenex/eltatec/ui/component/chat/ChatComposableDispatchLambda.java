/*
 * Replays one of three composables with a new Composer, chosen by flags. Each composable takes a
 * float and one object. The object field is cast differently per branch, so the constructor's
 * object argument must fit the flags value it is built with.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.dalbenex.eltatec.ui.component.common.ExpansionGrabberBarKt;
import com.eltatec.ui.component.main.screen.HomeScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.Regex;

public final class ChatComposableDispatchLambda implements Function2 {
  public final float amount$inlined;
  /**
   * A Modifier for flags 0 and 1, and a Function1 for every other flags value. A mismatched type
   * fails with ClassCastException only when invoke runs.
   */
  public final Object content$inlined;
  public final int $changed$inlined;
  public final int $changed1$inlined;
  // 选择要重新调用的可组合函数。
  public final int flags;

  public ChatComposableDispatchLambda(float amount, Object content, int changedFlags, int extraFlags, int flags) {
    this.flags = flags;
    this.amount$inlined = amount;
    this.content$inlined = content;
    this.$changed$inlined = changedFlags;
    this.$changed1$inlined = extraFlags;
  }

  private final Object invoke$0(Object p1, Object p2) {
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    Function1 function = (Function1) this.content$inlined;
    // The first changed word gets the forced bit and is re-encoded; the second is forwarded as
    // given, e.g. stored 4 and 1 become updateChangedFlags(5) and 1.
    HomeScreenKt.HomeScreen__orJrPs(this.amount$inlined, function, composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1), this.$changed1$inlined);
    return Unit.INSTANCE;
  }

  private final Object invoke$1(Object p1, Object p2) {
    Modifier modifier = (Modifier) this.content$inlined;
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    ChatCameraIrisKt.ChatCameraIris(this.amount$inlined, modifier, composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1), this.$changed1$inlined);
    return Unit.INSTANCE;
  }

  private final Object invoke$2(Object p1, Object p2) {
    Modifier modifier = (Modifier) this.content$inlined;
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    ExpansionGrabberBarKt.ExpansionGrabberBar(this.amount$inlined, modifier, composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1), this.$changed1$inlined);
    return Unit.INSTANCE;
  }
  @Override
  public final Object invoke(Object p1, Object p2) {
    // The mapping does not follow method order. Flags 0 goes to invoke$1 and ChatCameraIris, and
    // flags 1 goes to invoke$2 and ExpansionGrabberBar. Any other value, such as 2 or -1, goes to
    // invoke$0 and HomeScreen__orJrPs.
    switch (this.flags) {
      case 0:
        return invoke$1(p1, p2);
      case 1:
        return invoke$2(p1, p2);
      default:
        return invoke$0(p1, p2);
    }
  }
}
