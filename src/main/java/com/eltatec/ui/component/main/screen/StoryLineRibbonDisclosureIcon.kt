/*
 * Draws the menu disclosure icon for the current expanded flag and recomposes when that flag
 * changes.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.ui.component.common.FcMenuDisclosureIcon

@Composable
internal fun StoryLineRibbonDisclosureIcon(expanded: MutableState<Boolean>) {
    FcMenuDisclosureIcon(expanded.value)
}
