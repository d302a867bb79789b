/*
 * Maps a ComponentActivity to its own defaultViewModelProviderFactory, with no other logic or
 * state.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private val mainActivitySpecialViewModelsDefault4: (ComponentActivity) -> ViewModelProvider.Factory = { activity -> activity.defaultViewModelProviderFactory }
