/*
 * Delegates a Compose ViewConfiguration unchanged except touch slop, which becomes near zero
 * whenever the lambda, checked on each read, returns true.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.platform.ViewConfiguration

internal class ChatSheetViewConfiguration(
    private val base: ViewConfiguration,
    private val touchSlopOverride: () -> Boolean,
) : ViewConfiguration by base {
    override val touchSlop: Float
        get() = if (touchSlopOverride()) 1f / 1000f else base.touchSlop
}
