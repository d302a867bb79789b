/*
 * Compose modifier that sets the host View's keepScreenOn flag while the element stays in
 * composition.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalView

/**
 * 在组合期间让当前 View 保持屏幕常亮，离开组合时取消该标志。
 */
fun Modifier.keepScreenOn(): Modifier = composed {
	val view = LocalView.current
	// Keyed on Unit, so the flag is set once on entry and cleared on disposal.
	DisposableEffect(Unit) {
		view.keepScreenOn = true
		onDispose { view.keepScreenOn = false }
	}
	this
}
