/*
 * Draws a circular avatar image centred in a padded box, sized so that the padding plus the image
 * fill the given size. The class holds its inputs and is invoked like a composable function.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.utils.RetryingAvatarImage

/** Circular avatar image inset by [padding] inside an area of [size]. */
internal class PlanetCheckinAvatarContent(
    private val avatarUrl: String,
    private val padding: Dp,
    private val size: Dp
) {

    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier.Companion.padding(padding),
            contentAlignment = Alignment.Companion.Center
        ) {
            // Subtracting the padding on both sides keeps the whole padded box at size. For
            // example, size 48dp with padding 4dp gives a 40dp image, which is then clipped to a
            // circle.
            RetryingAvatarImage(
                avatarUrl,
                modifier = Modifier.Companion
                    .size(size - (padding * 2))
                    .clip(CircleShape)
            )
        }
    }
}
