/*
 * Holds one row drag in Compose snapshot state, so changes to the start, the offset or any height
 * trigger recomposition. findSlot turns this state into a target slot through
 * WikiSectionOrder.slot.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalbenex.eltatec.data.model.WikiSectionOrder

/** 单行拖拽会话：起始格 + 拖动位移 + 各格高度。 */
class WikiRowDrag {
    var start: Int? by mutableStateOf<Int?>(null)
    var translation: Float by mutableFloatStateOf(0f)
    val heights: SnapshotStateMap<Int, Float> = mutableStateMapOf()

    /** 按当前位移求拖到的槽位；未开始拖拽时为 null。缺高度的格按起始格的高度计。 */
    fun findSlot(cells: Int): Int? {
        // Before a drag begins, start is null and no slot is computed.
        val from = start ?: return null
        return WikiSectionOrder.slot(
            from,
            translation,
            List(cells) { index -> heights[index] ?: heights[from] ?: 0f },
        )
    }
}
