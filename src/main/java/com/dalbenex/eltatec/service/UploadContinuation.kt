/*
 * Tracks at most one upload operation, keyed by id, and publishes its overall progress as a
 * StateFlow of Transfer values measured in 1024 units. start creates the operation and runs the
 * availability checker. updateProgress then folds the per-part percentages into a size-weighted
 * total. markReady, markUnavailable, expire and clear signal or end the operation, and each one
 * ignores ids that are not the current one. Progress only moves forward and stays below the full
 * 1024 units until clear reports completion.
 */
package com.dalbenex.eltatec.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import kotlin.math.floor
import kotlin.math.max

class UploadContinuation(checkAvailability: (String) -> Boolean) : UploadContinuing {
    data class Transfer(val id: String, val units: Int) {
        val percent: Int
            get() {
                // Progress maps to percent by integer division, so 512 units gives 50; only the
                // exact full count reaches 100, and any value above it is shown as 99.
                if (units == Companion.totalUnits) return 100

                // Cap at 99 while transferring so the bar never signals "done" prematurely.
                val rawProgress: Int = (units * 100) / Companion.totalUnits
                return if (rawProgress > 99) 99 else rawProgress
            }
    }

    private val transferState: MutableStateFlow<Transfer?> = MutableStateFlow(null)
    val transfer: StateFlow<Transfer?> = transferState.asStateFlow()

    private var operation: Operation? = null
    private val availabilityChecker = checkAvailability

    class Operation(val id: String, sizes: ArrayList<Long>, val availability: (Boolean) -> Unit, val expiration: () -> Unit) {
        /**
         * Negative sizes count as 0, so those parts add no weight to the overall progress.
         */
        val sizes: List<Double> = sizes.map { it.coerceAtLeast(0L).toDouble() }
        // Highest percent reported so far for each part, indexed like sizes.
        val percentages: DoubleArray = DoubleArray(sizes.size)
        /**
         * Set by markReady so that availability(true) fires at most once per operation.
         */
        var ready: Boolean = false
    }

    fun start(id: String, sizes: ArrayList<Long>, availability: (Boolean) -> Unit, expiration: () -> Unit) {
        // Calling start again with the current id does nothing and keeps its progress. A different
        // id replaces the old operation without calling any of its callbacks.
        if (this.operation?.id != id) {
            this.operation = Operation(id, sizes, availability, expiration)
            this.transferState.value = Transfer(id, 0)
            if (availabilityChecker.invoke(id) == false) {
                markUnavailable(id)
            }
        }
    }

    fun expire(id: String) {
        this.operation?.let {
            if (it.id == id) {
                // Clears first so that when the expiration callback runs, no operation is current.
                clear(id, false)
                it.expiration()
            }
        }
    }

    fun clear(id: String, completed: Boolean) {
        val currentOp = this.operation ?: return
        if (currentOp.id != id) return

        if (completed) {
            // Publishes the full 1024-unit Transfer immediately before resetting the flow to null.
            this.transferState.value = Transfer(id, Companion.totalUnits)
        }

        // Clear any existing progress for this session even on failure.
        this.operation = null
        this.transferState.value = null
    }

    fun markReady(id: String) {
        this.operation?.let {
            if (it.id == id && !it.ready) {
                it.ready = true
                it.availability(true)
            }
        }
    }

    fun markUnavailable(id: String) {
        this.operation?.let {
            if (it.id == id) {
                clear(id, false)
                // Callback runs after the operation has been cleared, so a fresh start from inside
                // it is not overwritten.
                it.availability.invoke(false)
            }
        }
    }

    fun updateProgress(id: String, index: Int, percentComplete: Double) {
        val currentOp = this.operation ?: return
        if (currentOp.id != id) return
        if (index < 0 || index >= currentOp.percentages.size) return

        // Reject values that would corrupt the cumulative progress state.
        if (percentComplete.isInfinite() || percentComplete.isNaN()) return

        // Keep the highest percent seen per part so that out-of-order reports
        // never make the visible progress go backwards.
        currentOp.percentages[index] = max(currentOp.percentages[index], percentComplete.coerceIn(0.0, 100.0))

        // Weighted overall progress; percentages is indexed in parallel with sizes.
        val totalSize = currentOp.sizes.sum()
        // If every size is 0, or the list is empty, no progress is published.
        if (totalSize <= 0.0) return

        var totalCompleted = 0.0
        for (i in currentOp.sizes.indices) {
            totalCompleted += (currentOp.sizes[i] * currentOp.percentages[i]) / 100.0
        }
        // Example: sizes [100, 300] with part 0 at 100% and part 1 at 0% gives 100/400 = 0.25,
        // which is 256 units. The cap of 1023 leaves the full count to clear(completed = true).
        val newUnits = floor((totalCompleted / totalSize) * Companion.totalUnits).toInt().coerceIn(0, Companion.totalUnits - 1)

        val currentTransfer = this.transferState.value
        // Only larger values are published, so the visible progress never moves back.
        if (newUnits > (currentTransfer?.units ?: 0)) {
            this.transferState.value = Transfer(id, newUnits)
        }
    }

    companion object {
        private const val totalUnits: Int = 1024
    }
}
