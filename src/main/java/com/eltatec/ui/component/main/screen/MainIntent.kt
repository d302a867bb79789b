package com.eltatec.ui.component.main.screen

/** What a screen asks the main view model to do (see MainViewModel.handleIntent). */
sealed interface MainIntent {
    /** The circles screen's contact menu picked [menu]; null is the "all" entry. */
    data class SetSelectedMenu(val menu: String?) : MainIntent
}
