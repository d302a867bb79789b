/*
 * Shares one counting idling resource: acquire raises its pending count and release lowers it,
 * leaving a zero count unchanged and throwing if the decrement goes negative.
 */
package com.dalbenex.eltatec.utils

object EspressoIdlingResource {

    @JvmField
    val idlingResource = SimpleCountingIdlingResource()

    @JvmStatic
    fun release() {
        val counter = idlingResource.pendingCount
        // An idle counter is left untouched.
        if (counter.get() != 0) {
            if (counter.decrementAndGet() < 0) {
                throw IllegalStateException("Counter has been corrupted!")
            }
        }
    }

    @JvmStatic
    fun acquire() {
        idlingResource.pendingCount.getAndIncrement()
    }
}
