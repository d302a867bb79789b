/*
 * Gives extrasProducer's result, falling back to the activity's defaultViewModelCreationExtras
 * when producer or result is null.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private val mainActivitySpecialViewModelsDefault3: ((() -> CreationExtras?)?, ComponentActivity) -> CreationExtras = { extrasProducer, activity -> extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras }
