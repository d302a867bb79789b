/*
 * Maps a ComponentActivity to its defaultViewModelProviderFactory; the lambda keeps no state of
 * its own.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private val mainActivitySpecialViewModelsDefault7: (ComponentActivity) -> ViewModelProvider.Factory = { activity -> activity.defaultViewModelProviderFactory }
