/*
 * Reports one file's processing stage, with an optional stage progress percentage.
 */
package com.dalbenex.eltatec.data.model.websocket

data class MediaProcessingFile(
    val fileIndex: Int,
    val mediaType: String,
    val stage: String,
    val stageProgressPct: Double? = null
)
