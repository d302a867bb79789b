package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset

/** One letter to hop on: its glyph, where its foot rests and how tall it is. */
internal data class HopLetter(val glyph: EffectGlyph, val foot: Offset, val height: Double)
