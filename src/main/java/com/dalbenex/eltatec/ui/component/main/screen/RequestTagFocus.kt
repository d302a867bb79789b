package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.ui.focus.FocusRequester

/** 코루틴 안에서 태그 입력 칸에 포커스를 요청한다. */
internal suspend fun requestTagFocus(tagRequester: FocusRequester) {
    // Throws if tagRequester is not yet attached through Modifier.focusRequester.
    tagRequester.requestFocus()
}
