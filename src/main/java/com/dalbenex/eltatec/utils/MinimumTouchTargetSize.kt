/*
 * Reads the system minimum touch-target size when composed and wraps it in
 * MinimumTouchTargetModifier, with inspector info attached for tooling.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.debugInspectorInfo

/**
 * 按系统的最小触控尺寸为元素补足外边距。
 */
fun Modifier.minimumTouchTargetSize(): Modifier = composed(
	inspectorInfo = debugInspectorInfo { minimumTouchTargetSizeInspectorInfo(this) }
) {
	// composed is required because this value comes from a composition local.
	val size = LocalViewConfiguration.current.minimumTouchTargetSize
	MinimumTouchTargetModifier(size)
}
