/*
 * Holds two Compose snapshot maps, so composables reading them recompose when their entries
 * change.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.mutableStateMapOf

/** 动态内容尺寸与画廊索引的状态容器 */
class DynamicLayoutContentState {
    internal val mediaSizes = mutableStateMapOf<String, Pair<Float, Float>>()
    internal val galleryIndices = mutableStateMapOf<List<Int>, Int>()
}
