package com.dalbenex.eltatec.ui.component.main

/**
 * 소프트웨어 키보드가 메인 화면 콘텐츠 영역에 표시되었을 때만 전역 내비게이션 리본을 숨긴다.
 */
internal data class MainContentKeyboardPresentation(
    val softwareKeyboardVisible: Boolean = false,
    val belongsToMainContent: Boolean = false,
) {
    /**
     * True only when both flags are set; otherwise the ribbon stays shown.
     */
    val hidesNavigationRibbon: Boolean
        get() = softwareKeyboardVisible && belongsToMainContent
}
