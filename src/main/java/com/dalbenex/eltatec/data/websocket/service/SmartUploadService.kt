/*
 * Declares the operations of a chunked file upload over the websocket. Starting an upload keeps
 * the files and a request id pending until they are taken. Files are then registered per session,
 * read and sent chunk by chunk, and retried, polled or cancelled per session.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.SmartUploadBusinessParams
import java.io.File

interface SmartUploadService {

    fun startUpload(fileObjects: List<File>, params: SmartUploadBusinessParams? = null): Boolean

    fun sendPreviewUpdate(index: Int, sessionId: String, blurHash: String, requestId: String): Boolean

    fun registerFiles(sessionId: String, files: List<File>)

    fun readChunk(file: File, chunkIndex: Int, chunkSize: Int): ChunkData?

    fun sendChunk(
        sessionId: String,
        chunkIndex: Int,
        totalChunks: Int,
        chunkData: ByteArray,
        chunkSize: Int,
        chunkHash: String,
        requestId: String? = null,
    )

    fun retryChunk(chunkIndex: Int, reason: Int, sessionId: String)

    fun requestStatus(sessionId: String)

    fun cancelUpload(sessionId: String)

    fun getChunkFile(chunkIndex: Int, sessionId: String): File?

    fun takePendingFiles(): List<File>?

    fun clearPendingUpload()

    /**
     * The id of the start request still waiting; it is null when no start is pending.
     */
    val pendingStartRequestId: String?

    fun clearAll()

    fun removeSession(sessionId: String)
}
