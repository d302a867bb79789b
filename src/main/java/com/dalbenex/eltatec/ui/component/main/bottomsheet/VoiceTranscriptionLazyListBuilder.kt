package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalbenex.eltatec.ui.component.common.voice.VoiceLambdaDispatcher

/**
 * Items are emitted in a fixed order: the optional leading item, items, the recognized list from
 * canNavigateBack, the unsettled row, then the optional trailing item.
 */
class VoiceTranscriptionLazyListBuilder(
    private val leadingContent: (@Composable () -> Unit)?,
    private val items: SnapshotStateList<Any?>,
    private val trailingContent: (@Composable (Any?) -> Unit)?,
    private val typography: String,
    private val throughSec: Long,
    private val canNavigateBack: MutableState<Any?>,
    private val learningCompleted: MutableState<Any?>,
    private val settingsViewModel: MutableState<Any?>,
    private val recordingActive: Boolean,
    private val removalInProgress: SnapshotStateMap<Any?, Any?>,
    private val logInProgress: MutableState<Any?>,
    private val language: MutableState<Any?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        if (leadingContent != null) {
            // Keys must stay unique across every section of one lazy list, so these fixed keys
            // cannot repeat any key from VoiceLambdaDispatcher.
            scope.item(key = "leading") {
                leadingContent()
            }
        }
        scope.itemsIndexed(items, key = VoiceLambdaDispatcher(1)) { index, item ->
            TranscriptItemRow(
                index, item,
                items, typography, throughSec, canNavigateBack, learningCompleted, settingsViewModel,
                recordingActive
            )
        }
        // canNavigateBack must hold a List. A non-list value throws here.
        val recognizedItems = canNavigateBack.value as List<*>
        scope.itemsIndexed(recognizedItems, key = VoiceLambdaDispatcher(2)) { index, item ->
            RecognizedItemRow(
                index, item, removalInProgress,
                throughSec, learningCompleted
            )
        }
        // logInProgress must hold a String. The row appears only while that text is not blank.
        if (!(logInProgress.value as String).isBlank()) {
            scope.item(key = "unsettled") {
                UnsettledWordsRow(logInProgress)
            }
        }
        if (trailingContent != null) {
            scope.item(key = "trailing") {
                TrailingRow(trailingContent, recordingActive, items, language)
            }
        }
    }
}
