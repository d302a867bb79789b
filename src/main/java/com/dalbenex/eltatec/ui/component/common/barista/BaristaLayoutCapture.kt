/*
 * Stores the latest callback value into targetState: a TextLayoutResult in mode 0, or an IntSize
 * in any other mode.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntSize

class BaristaLayoutCapture(
	val targetState: MutableState<Any?>,
	val mode: Int,
) : (Any?) -> Unit {
	override fun invoke(obj: Any?) {
		when (mode) {
			0 -> targetState.value = obj as TextLayoutResult
			else -> targetState.value = obj as IntSize
		}
	}
}
