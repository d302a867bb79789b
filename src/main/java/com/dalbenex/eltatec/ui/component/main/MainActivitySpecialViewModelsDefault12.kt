/*
 * Returns extrasProducer's result, or the activity's defaultViewModelCreationExtras when the
 * producer is null or returns null.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private val mainActivitySpecialViewModelsDefault12: ((() -> CreationExtras?)?, ComponentActivity) -> CreationExtras = { extrasProducer, activity -> extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras }
