/*
 * Clears focus without forcing it, and only while the recorder is shown.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.focus.FocusManager

internal suspend fun clearRecorderFocus(showsRecorder: Boolean, focusManager: FocusManager) { if (showsRecorder) focusManager.clearFocus(force = false) }
