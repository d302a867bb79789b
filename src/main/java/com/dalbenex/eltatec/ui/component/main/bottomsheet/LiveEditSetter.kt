/*
 * A (String) -> Unit callback that stores edited text for one paragraph index in a shared snapshot
 * map.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.snapshots.SnapshotStateMap

class LiveEditSetter(
    private val liveEdits: SnapshotStateMap<Int, String>,
    private val index: Int
) : (String) -> Unit {

    override fun invoke(text: String) {
        // Replaces any earlier edit kept for this index.
        liveEdits[index] = text
    }

}
