/*
 * Process-wide UploadContinuation whose availability checker accepts every id.
 */
package com.dalbenex.eltatec.service

object UploadContinuationRuntime {
    val coordinator: UploadContinuation = UploadContinuation { true }
}
