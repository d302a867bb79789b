package com.dalbenex.eltatec.ui.component.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Reads the composition's local context, failing with the given message when it is missing. */
internal object ContextLocalHelper {
    @Composable
    fun consumeContext(message: String): Context =
        LocalContext.current ?: throw NullPointerException(message)
}
