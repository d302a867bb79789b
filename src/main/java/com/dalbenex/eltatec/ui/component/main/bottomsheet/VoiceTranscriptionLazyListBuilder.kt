/*
 * Fills a LazyListScope with the rows of a voice-transcription list, in display order. That is an
 * optional leading item, one TranscriptItem per paragraph in items, one RecognizedItemRow per
 * sentence in canNavigateBack, an unsettled-text row while logInProgress is not blank, and an
 * optional trailing item built by GatedContentItem. The paragraph rows and the recognized rows
 * share the same learningCompleted state and colour.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import com.dalbenex.eltatec.ui.component.common.voice.VoiceLambdaDispatcher
import com.dalbenex.eltatec.ui.component.common.voice.VoiceParagraph
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence
import com.dalbenex.eltatec.ui.component.common.voice.VoiceTake
import java.io.File

class VoiceTranscriptionLazyListBuilder(
    private val leadingContent: (@Composable () -> Unit)?,
    private val items: SnapshotStateList<VoiceParagraph>,
    private val trailingContent: (@Composable (Boolean) -> Unit)?,
    private val typography: String?,
    private val throughSec: Color,
    private val canNavigateBack: MutableState<List<VoiceSentence>>,
    private val learningCompleted: MutableState<Double>,
    private val settingsViewModel: MutableState<File?>,
    private val recordingActive: Boolean,
    private val removalInProgress: SnapshotStateMap<Int, String>,
    private val logInProgress: MutableState<String>,
    private val language: MutableState<VoiceTake?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        if (leadingContent != null) {
            // The fixed keys "leading", "unsettled" and "trailing" share one key space with the
            // generated item keys. Compose lazy lists reject duplicate keys, so generated keys
            // must never equal them.
            scope.item(key = "leading") {
                leadingContent()
            }
        }
        // Keys come from VoiceLambdaDispatcher(1); the !! throws if it returns null for any item.
        scope.itemsIndexed(items, key = { index, item -> VoiceLambdaDispatcher(1)(index, item)!! }) { index, item ->
            TranscriptItem(
                index, item,
                items, typography, throughSec, canNavigateBack, learningCompleted, settingsViewModel,
                recordingActive
            )
        }
                // The sentence list is read once when the builder runs, so these rows reflect its
                // value at that moment.
                val recognizedItems = canNavigateBack.value
        // A separate VoiceLambdaDispatcher(2) keys these rows, and its keys must stay distinct
        // from the paragraph keys.
        scope.itemsIndexed(recognizedItems, key = { index, item -> VoiceLambdaDispatcher(2)(index, item)!! }) { index, item ->
            RecognizedItemRow(
                index, item, removalInProgress,
                throughSec, learningCompleted
            )
        }
        // The unsettled row appears only while that text is not blank.
        if (!logInProgress.value.isBlank()) {
            scope.item(key = "unsettled") {
                // UnsettledTextItem is built around the state and then invoked with the item
                // scope.
                UnsettledTextItem(logInProgress)(this)
            }
        }
        if (trailingContent != null) {
            scope.item(key = "trailing") {
                // recordingActive, items and language are passed along, leaving the choice of what
                // to show to GatedContentItem.
                GatedContentItem(trailingContent, recordingActive, items, language)(this)
            }
        }
    }
}
