/*
 * Draws a blank gap as one lazy list item, with the height fixed when the instance is constructed.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

private class TimelineSpacerItem(
    private val height: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(modifier = Modifier.height(height))
    }
}
