/*
 * Holds a composable lambda and draws it as one lazy list item when invoked.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TimelineContentItem(
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        content()
    }
}
