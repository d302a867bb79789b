/*
 * Renders caller-supplied content with an enabled flag computed from busy state, the current take
 * and the paragraph list.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake

/**
 * isBusy is fixed when the item is built, while take and paragraphs are snapshot state read during
 * composition, so only their changes recompose the item.
 */
class GatedContentItem(
    private val content: @Composable (enabled: Boolean) -> Unit,
    private val isBusy: Boolean,
    private val paragraphs: SnapshotStateList<VoiceParagraph>,
    private val take: MutableState<VoiceTake?>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // Enabled only when idle, no take is running and there is text.
        val enabled = !isBusy && take.value == null && paragraphs.isNotEmpty()
        content(enabled)
    }

}
