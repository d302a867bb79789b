/*
 * Maps a ComponentActivity to its own viewModelStore; the lambda holds no state.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private val mainActivitySpecialViewModelsDefault11: (ComponentActivity) -> ViewModelStore = { activity -> activity.viewModelStore }
