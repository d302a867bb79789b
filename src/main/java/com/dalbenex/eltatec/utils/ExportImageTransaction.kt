/*
 * Creates an export target, encodes into its stream and publishes it, checking for cancellation
 * between steps. A null target or stream, or a false result, becomes an IOException. The stream is
 * closed before publishing. On any throwable once a target exists, discard runs, its own failure
 * is added as suppressed, and the original is rethrown.
 */
package com.dalbenex.eltatec.utils

import java.io.IOException
import java.io.OutputStream

internal suspend fun <T : Any> writeExportImage(
    create: () -> T?,
    openStream: (T) -> OutputStream?,
    encode: suspend (OutputStream) -> Boolean,
    publish: (T) -> Boolean,
    discard: (T) -> Unit,
    checkCancellation: () -> Unit,
) {
    checkCancellation()
    var target: T? = null
    try {
        target = create() ?: throw IOException("Cannot create export")
        checkCancellation()
        openStream(target)?.use {
            if (!encode(it)) {
                throw IOException("Cannot encode export")
            }
        } ?: run {
            throw IOException("Cannot open export")
        }
        checkCancellation()
        if (!publish(target)) {
            throw IOException("Cannot publish export")
        }
    } catch (error: Throwable) {
        target?.let { uri ->
            try {
                discard(uri)
            } catch (suppressed: Throwable) {
                error.addSuppressed(suppressed)
            }
        }
        throw error
    }
}
