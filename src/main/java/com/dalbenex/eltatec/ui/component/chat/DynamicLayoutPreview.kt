/*
 * Draws a DynamicLayout as a thumbnail, with the chat content palette and the given color scheme
 * in effect.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.utils.DynamicLayoutContent
import com.dalbenex.eltatec.utils.DynamicLayoutPresentation
import com.dalbenex.eltatec.utils.LocalDynamicLayoutPalette

internal class DynamicLayoutPreview(
    private val colorScheme: ColorScheme,
    private val layout: DynamicLayout
) {
    @Composable operator fun invoke() {
        // The palette is provided outside MaterialTheme, so DynamicLayoutContent reads
        // ChatAppearance.contentPalette through LocalDynamicLayoutPalette while taking its theme
        // colors from colorScheme.
        CompositionLocalProvider(
            LocalDynamicLayoutPalette provides ChatAppearance.contentPalette
        ) {
            MaterialTheme(colorScheme = colorScheme) {
                // The fixed sizes 85 and 60 and the Thumbnail presentation are set here, and
                // fillMaxSize lets the content fill its parent.
                DynamicLayoutContent(
                    layout,
                    Modifier.fillMaxSize(),
                    fixedWidth = 85f,
                    fixedHeight = 60f,
                    presentation = DynamicLayoutPresentation.Thumbnail
                )
            }
        }
    }
}
