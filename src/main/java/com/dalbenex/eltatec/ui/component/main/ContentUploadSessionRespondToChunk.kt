/*
 * Answers the server's request for one chunk by reading it from the local file on the IO
 * dispatcher and sending it. Before and after the read it checks whether the upload generation,
 * the active session or the connection has changed; if any has, the answer is dropped as OBSOLETE.
 * While it reads, the coroutine's job sits in chunkJobs, so finish and reset can cancel it.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.websocket.SmartUploadRequestChunkData
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun ContentUploadSession.respondToChunk(
    sessionId: String,
    request: SmartUploadRequestChunkData,
    isConnected: () -> Boolean,
    isConnectionCurrent: () -> Boolean,
): ContentUploadSession.ChunkResult = coroutineScope {
    // Captured before any suspension. For example, if the request starts at generation 4 and reset
    // moves it to 5 during the read, isCurrent turns false.
    val startedGeneration = generation
    fun isCurrent(): Boolean = generation == startedGeneration &&
        isSameSessionId(activeContentUploadSessionId, sessionId) &&
        isConnectionCurrent()

    if (!isCurrent()) return@coroutineScope ContentUploadSession.ChunkResult.OBSOLETE
    val file = uploadService.getChunkFile(request.fileIndex, sessionId)
        ?: return@coroutineScope ContentUploadSession.ChunkResult.FILE_LOST

    // Registered so that finish or reset can cancel an ongoing read; the finally block removes it
    // even when the read is cancelled.
    val readJob = coroutineContext.job
    chunkJobs += readJob
    try {
        val chunk = try {
            withContext(ioDispatcher) {
                uploadService.readChunk(file, request.chunkIndex, request.chunkSize)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation propagates instead of being reported as a lost file.
            throw e
        } catch (e: Exception) {
            null
        }
        // Staleness is checked first, so a read that failed after the session changed yields
        // OBSOLETE, not FILE_LOST.
        return@coroutineScope when {
            !isCurrent() -> ContentUploadSession.ChunkResult.OBSOLETE
            chunk == null -> ContentUploadSession.ChunkResult.FILE_LOST
            !isConnected() -> ContentUploadSession.ChunkResult.DISCONNECTED
            else -> {
                uploadService.sendChunk(
                    sessionId,
                    request.fileIndex,
                    request.chunkIndex,
                    chunk.data,
                    chunk.size,
                    chunk.hash,
                    request.requestId,
                )
                ContentUploadSession.ChunkResult.SENT
            }
        }
    } finally {
        chunkJobs -= readJob
    }
}
