/*
 * Reads text.element during composition; since the Ref is not Compose state, a write to it shows
 * only after Content recomposes for another reason.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.theme.fcOrnge
import kotlin.jvm.internal.Ref

/** Single-line button label for the location-share text. */
private class UserLocationButtonLabel(
    private val text: Ref.ObjectRef<String>,
) {
    @Composable
    fun RowScope.Content() {
        // Longer text is clipped after one line, the default overflow.
        Text(
            text = text.element,
            color = fcOrnge,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
        )
    }
}
