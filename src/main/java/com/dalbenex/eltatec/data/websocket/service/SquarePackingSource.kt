/*
 * Holds one generation's buffered batches and whether the source is exhausted; retainedCodes gives
 * the distinct codes across all batches.
 */
package com.dalbenex.eltatec.data.websocket.service

/**
 * 广场批次源：代次、已缓冲的批次以及是否已取尽。
 */
data class SquarePackingSource(
    val generation: Long,
    val batches: List<SquarePackingBatch> = emptyList(),
    val exhausted: Boolean = false,
) {
    val retainedCodes: Set<String>
        get() = batches.flatMap { it.codes }.toSet()
}
