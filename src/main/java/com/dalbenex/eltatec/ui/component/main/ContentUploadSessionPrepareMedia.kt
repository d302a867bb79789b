package com.dalbenex.eltatec.ui.component.main

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job

// Cancels a preparation that is still running, so only the latest one is tracked.
internal suspend fun ContentUploadSession.runPrepareMedia(block: suspend () -> Unit) {
    coroutineScope {
        prepareJob?.cancel()
        prepareJob = null
        val job = coroutineContext.job
        prepareJob = job
        try {
            block()
        } finally {
            // Clear the slot only if no newer preparation has replaced this one; otherwise the
            // newer job would stop being tracked.
            if (prepareJob === job) {
                prepareJob = null
            }
        }
    }
}
