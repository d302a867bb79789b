package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult

/** 이탈 시 [onPagerScrolling] 에 false 전달. */
private class PagerScrollingDisposable(
  private val onPagerScrolling: (Boolean) -> Unit,
) : DisposableEffectResult {
  /**
   * A press reported as true is reset to false on leaving, because otherwise only a pointer event
   * could clear it.
   */
  override fun dispose() { onPagerScrolling(false) }
}
