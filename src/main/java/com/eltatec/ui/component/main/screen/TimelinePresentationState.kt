/*
 * Holds list scroll, an appearance flag and expanded anchor ids; only expanded is observable
 * Compose state.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TimelinePresentationState { val scroll = LazyListState(); var hasAppeared = false; var expanded by mutableStateOf(setOf<String>()) }
