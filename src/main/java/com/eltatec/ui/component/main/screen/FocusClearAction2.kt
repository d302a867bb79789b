/*
 * Returns a callback that clears focus, then reports true to onChange.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.focus.FocusManager

internal fun clearFocusAction(focusManager: FocusManager, onChange: (Boolean) -> Unit): () -> Unit = { focusManager.clearFocus(); onChange(true) }
