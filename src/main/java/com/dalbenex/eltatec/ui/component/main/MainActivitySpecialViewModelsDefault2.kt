/*
 * Maps a ComponentActivity to its viewModelStore; the lambda keeps no state.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private val mainActivitySpecialViewModelsDefault2: (ComponentActivity) -> ViewModelStore = { activity -> activity.viewModelStore }
