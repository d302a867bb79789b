/*
 * Holds one revision of a media-processing job's status, with counts of total, ready and failed
 * files and each file's current stage; its derived properties read only the status and file list.
 */
package com.dalbenex.eltatec.data.model.websocket

import kotlin.math.roundToInt

data class MediaProcessingSnapshot(
    val revision: Long,
    val status: String,
    val totalFiles: Int,
    val readyFiles: Int,
    val failedFiles: Int,
    val startedAtMs: Long = 0L,
    val updatedAtMs: Long = 0L,
    val files: List<MediaProcessingFile> = emptyList()
) {
    /**
     * True only for the exact lowercase strings completed, failed or cancelled; any other status
     * counts as ongoing.
     */
    val terminal: Boolean get() = status in listOf("completed", "failed", "cancelled")

    // First file being transcoded with a finite progress value, as (fileIndex, percent clamped to 0..100).
    val transcodingProgress: Pair<Int, Int>? get() =
        files.firstOrNull { it.stage == "transcoding" && it.stageProgressPct?.isFinite() == true }
            ?.let { f -> f.fileIndex to (f.stageProgressPct!!.coerceIn(0.0, 100.0)).roundToInt() }
}
