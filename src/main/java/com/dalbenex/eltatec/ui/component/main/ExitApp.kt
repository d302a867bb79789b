/*
 * Emits an ExitApp UI event and ignores any exception from emitting.
 */
package com.dalbenex.eltatec.ui.component.main

// 앱 종료
internal suspend fun exitApp(viewModel: MainViewModel) {
    try {
        viewModel._uiEvent.emit(MainViewModel.UiEvent.ExitApp)
    } catch (e: Exception) {
    }
}
