package com.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.ImageBitmap

/** A rendered sticker bitmap together with its side length and top extent. */
data class PlanetStickerArt(
  val image: ImageBitmap,
  val side: Float,
  val topExtent: Float,
)
