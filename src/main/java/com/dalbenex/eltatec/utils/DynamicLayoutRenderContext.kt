/*
 * Bundles the callbacks, display flags and shared snapshot maps that dynamic layout rendering
 * reads, with defaults that make every callback a no-op. Copies made with copy() keep the same
 * galleryIndices and mediaSizes maps, so state written through one copy shows in the others.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * The two SnapshotStateMap fields still change after construction, but as Compose snapshot state
 * their reads are tracked.
 */
@Immutable
data class DynamicLayoutRenderContext(
    val squareChannelOnclick: (channelCode: String, nickname: String, chatCode: String, chatContent: String) -> Unit = { _, _, _, _ -> },
    val nickname: String = "",
    val onContentTap: () -> Unit = {},
    val searchUserClick: (String) -> Unit = {},
    val isSmall: Boolean = false,
    val isMapScreen: Boolean = false,
    val scaleFactor: Float = 1f,
    val squarePostId: Int? = null,
    val openSquarePost: (Int) -> Unit = {},
    val presentation: DynamicLayoutPresentation = DynamicLayoutPresentation.FullContent,
    val galleryIndices: SnapshotStateMap<List<Int>, Int> = mutableStateMapOf(),
    val mediaSizes: SnapshotStateMap<String, Pair<Float, Float>> = mutableStateMapOf(),
    val horizontalParent: Boolean = false,
    val mediaAlignsWithText: Boolean = true,
    val inFlowLayout: Boolean = false,
    val videoDisabled: Boolean = false,
    val autoPlayMedia: Boolean = true,
    val reportMeasuredHeight: Boolean = true,
) {
    // True only for the Measurement presentation; it is computed on each read, so a copy with
    // another presentation changes it.
    val measurementOnly get() = presentation == DynamicLayoutPresentation.Measurement
}
