package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.graphics.Color

/**
 * Background palettes of the chat, one picked per day (styleForIndex). rgbColors holds the base
 * colour first, then the corner and centre colours.
 */
enum class ChatGradientStyle(vararg val rgbColors: Int) {
    Dawn(0x2B2233, 0xE8A87C, 0x85586F, 0xD5896F, 0x41B3A3, 0x3C2A4D),
    Lagoon(0x14282E, 0x2E8B8B, 0x1B4B5A, 0x6FC3B2, 0x3A6EA5, 0x0F3D3E),
    Dusk(0x1E1B2E, 0x7A5CA8, 0x3B2F63, 0xC06C84, 0x355C7D, 0x2A1F3D),
    Meadow(0x1F2A1E, 0x8DB255, 0x3E5F2B, 0xD9C36A, 0x4F7942, 0x26351F);

    val baseColor: Color get() = color(0)
    val topLeft: Color get() = color(1)
    val bottomRight: Color get() = color(2)
    val center: Color get() = color(3)
    val topRight: Color get() = color(4)
    val bottomLeft: Color get() = color(5)

    private fun color(index: Int) = Color(rgbColors[index].toLong() or 0xFF000000L)
}
