/*
 * Collects seen content codes and registers them in batches: enqueue trims each code and drops it
 * if it is blank or already pending, unkeyed or inside any keyed batch. packPending then moves
 * pending codes into batches of up to 64. A batch is stored under the key that keySelector
 * returns, or its codes go to the unkeyed set. removeBatch and requeueAll take batches back out,
 * so calls run in the order enqueue, packPending, then removeBatch or requeueAll.
 */
package com.dalbenex.eltatec.data.websocket.service

/**
 * 已看上报队列：先 [enqueue] 累计 code，再用 [packPending] 拆批，并按 [keySelector] 给出的 key 登记批次。
 */
class SeenReportQueue(
    private val keySelector: (List<String>) -> String?,
) {
    internal val pendingCodes = ArrayList<String>()
    internal val batchesByKey = LinkedHashMap<String, List<String>>()
    private val unkeyedCodes = LinkedHashSet<String>()

    fun enqueue(code: String) {
        val normalized = code.trim()
        if (normalized.isEmpty() || normalized in unkeyedCodes) return
        if (normalized in pendingCodes) return
        if (batchesByKey.values.any { normalized in it }) return
        pendingCodes.add(normalized)
    }

    /**
     * True once 64 or more codes wait, so a caller can pack without waiting for more.
     */
    val hasFullBatch: Boolean
        get() = pendingCodes.size >= MAX_BATCH_SIZE

    /**
     * 将未打包的 [pendingCodes] 按 [MAX_BATCH_SIZE] 拆成多批入队。
     */
    fun packPending() {
        // For example, 130 pending codes become batches of 64, 64 and 2, each passed to addBatch
        // in order.
        val chunks = pendingCodes.toList().chunked(MAX_BATCH_SIZE)
        pendingCodes.clear()
        for (chunk in chunks) {
            addBatch(chunk)
        }
    }

    /**
     * 将所有已登记批次与无 key 的 codes 放回待发送队列并重新打包。
     */
    fun requeueAll() {
        // Keyed batches come first and unkeyed codes after them, and the set drops any code that
        // appears twice, so the order is kept when the codes are packed again.
        val merged = LinkedHashSet<String>()
        batchesByKey.values.forEach { batch -> merged.addAll(batch) }
        merged.addAll(unkeyedCodes)
        batchesByKey.clear()
        unkeyedCodes.clear()
        merged.forEach { code ->
            if (code !in pendingCodes) {
                pendingCodes.add(code)
            }
        }
        packPending()
    }

    /**
     * 登记一批 codes：[keySelector] 返回 key 时按 key 保存，否则并入 [unkeyedCodes]。
     *
     * @param codes 待发送 content_code
     */
    fun addBatch(codes: List<String>) {
        if (codes.isEmpty()) return
        val batch = codes.toList()
        val batchKey = keySelector(batch)
        if (batchKey == null) {
            unkeyedCodes.addAll(batch)
        } else {
            // A second batch with the same key replaces the first, and the first batch's codes are
            // no longer tracked.
            batchesByKey[batchKey] = batch
        }
    }

    /**
     * 移除 key 对应的批次；[splitOnLegacyBatch] 为 true 时将其对半拆分后重新登记，否则并入 [unkeyedCodes]。
     */
    fun removeBatch(batchKey: String?, splitOnLegacyBatch: Boolean): Boolean {
        // A null key or a key that is not registered returns false and changes nothing.
        val legacyBatch = batchesByKey.remove(batchKey ?: return false) ?: return false
        if (!splitOnLegacyBatch) {
            // Codes moved to the unkeyed set stay blocked from enqueue until requeueAll puts them
            // back.
            unkeyedCodes.addAll(legacyBatch)
            return true
        }
        if (legacyBatch.size <= 1) {
            // A batch of one code cannot be split, so it is dropped and still reported as removed.
            return true
        }
        // For example, a batch of 5 splits into 2 and 3, and each half gets a new key from
        // keySelector.
        val mid = legacyBatch.size / 2
        val left = legacyBatch.subList(0, mid).toList()
        val right = legacyBatch.subList(mid, legacyBatch.size).toList()
        addBatch(left)
        addBatch(right)
        return true
    }

    companion object {
        private const val MAX_BATCH_SIZE = 64
    }
}
