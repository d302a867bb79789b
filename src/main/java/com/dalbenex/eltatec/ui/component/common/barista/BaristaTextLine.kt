package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Displays the line at [index] of [lines] as a single [Text]. */
@Composable
internal fun BaristaTextLine(
  lines: List<String>,
  index: Int,
) {
  // index must lie in 0 until lines.size; any other value throws IndexOutOfBoundsException.
  Text(text = lines[index])
}
