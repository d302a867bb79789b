/*
 * Pairs the loaded bitmap, or null, with its fade-in progress.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.ImageBitmap

data class PlanetAvatarImageState(
    val image: ImageBitmap?,
    val progress: Float,
)
