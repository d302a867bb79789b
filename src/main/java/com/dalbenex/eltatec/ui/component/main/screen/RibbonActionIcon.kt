/*
 * Draws a menu disclosure icon mirroring the expanded flag.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.common.FcMenuDisclosureIcon

@Composable
internal fun RibbonActionIcon(expanded: MutableState<Boolean>) {
    // Reading value here recomposes on toggle.
    FcMenuDisclosureIcon(expanded.value)
}
