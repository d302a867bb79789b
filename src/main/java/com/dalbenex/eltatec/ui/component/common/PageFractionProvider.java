/*
 * Reads the current fraction from a PageSeekControl each time it is invoked, so callers get the
 * value at call time rather than one captured at construction.
 */
package com.dalbenex.eltatec.ui.component.common;

import kotlin.jvm.functions.Function0;

public final class PageFractionProvider implements Function0 {
  public final PageSeekControl $seekControl$inlined;
  // 调用点标识；两个分支的结果相同。
  public final int flags;

  public PageFractionProvider(PageSeekControl seekControl, int flags) {
    this.flags = flags;
    this.$seekControl$inlined = seekControl;
  }

  private final Object invoke$0() {
    // Nothing is cached: two invocations may return different values if the control's fraction
    // changes between them.
    return this.$seekControl$inlined.getFraction();
  }

  private final Object invoke$1() {
    return this.$seekControl$inlined.getFraction();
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
