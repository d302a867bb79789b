/*
 * Runs the client side of chunked uploads over the shared websocket client. startUpload sorts each
 * file into a type by its extension, sends smart_upload_start, and keeps the file list and a new
 * request id pending until takePendingFiles, clearPendingUpload or clearAll clears them. A failed
 * send clears them at once. registerFiles maps a session's files by their list position, and
 * getChunkFile looks them up by that index. readChunk reads one slice of a file with its MD5 hex,
 * which sendChunk sends as Base64.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.SmartUploadBusinessParams
import com.dalbenex.eltatec.data.model.websocket.SmartUploadCancelRequest
import com.dalbenex.eltatec.data.model.websocket.SmartUploadChunkResponse
import com.dalbenex.eltatec.data.model.websocket.SmartUploadFileInfo
import com.dalbenex.eltatec.data.model.websocket.SmartUploadPreviewRequest
import com.dalbenex.eltatec.data.model.websocket.SmartUploadRetryRequest
import com.dalbenex.eltatec.data.model.websocket.SmartUploadStartRequest
import com.dalbenex.eltatec.data.model.websocket.SmartUploadStatusRequest
import com.dalbenex.eltatec.utils.LogUtil
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SmartUploadServiceImpl @Inject constructor() : SmartUploadService {

    /**
     * Kept from startUpload until it is taken or cleared, or until a failed send rolls it back.
     */
    private var pendingFiles: List<File>? = null
    override var pendingStartRequestId: String? = null
        private set

    /**
     * Maps each session id to a map from list position to file.
     */
    private val chunkFilesBySession = mutableMapOf<String, Map<Int, File>>()

    override fun startUpload(fileObjects: List<File>, params: SmartUploadBusinessParams?): Boolean {
        // The type comes from the lowercased extension: "IMG.HEIC" gives "heic" and so "image",
        // while an unknown or missing extension gives "file".
        val files = fileObjects.map { file ->
            val extension = file.extension.lowercase()
            val fileType = when {
                extension in listOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif") -> "image"
                extension in listOf("mp4", "avi", "mov", "mkv", "flv", "wmv") -> "video"
                extension in listOf("mp3", "wav", "aac", "flac", "ogg") -> "audio"
                extension in listOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx") -> "document"
                else -> "file"
            }
            SmartUploadFileInfo(file.name, file.length(), fileType, null)
        }
        pendingFiles = fileObjects
        val fileCount = fileObjects.size
        LogUtil.d("SmartUpload", "发送 smart_upload_start, 文件数量: $fileCount")
        val requestId = UUID.randomUUID().toString()
        // Each call overwrites any earlier pending id, so only the latest start is tracked.
        pendingStartRequestId = requestId

        val sent = EltaTecApplication.webSocketClient.sendRequest(
            eventType = "smart_upload_start",
            retry = false,
            requestId = requestId,
            payloadObj = SmartUploadStartRequest(files, "content_edit", params),
        )
        // If the send fails, the pending state is rolled back so that takePendingFiles returns
        // null.
        if (!sent) {
            pendingStartRequestId = null
            pendingFiles = null
        }
        return sent
    }

    override fun sendPreviewUpdate(index: Int, sessionId: String, blurHash: String, requestId: String): Boolean {
        return EltaTecApplication.webSocketClient.sendRequest(
            eventType = "smart_upload_preview_update",
            retry = false,
            requestId = requestId,
            payloadObj = SmartUploadPreviewRequest(sessionId, index, blurHash),
        )
    }

    override fun registerFiles(sessionId: String, files: List<File>) {
        val indexedFiles = LinkedHashMap<Int, File>()
        // Keys run from 0 to n-1 in list order, and a new registration for the same session
        // replaces the old one.
        files.forEachIndexed { index, file -> indexedFiles[index] = file }
        chunkFilesBySession[sessionId] = indexedFiles
        LogUtil.d("SmartUpload", "登记分片文件: $sessionId, 文件数量: ${files.size}")
    }

    override fun readChunk(file: File, chunkIndex: Int, chunkSize: Int): ChunkData? {
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val offset = chunkIndex.toLong() * chunkSize
                raf.seek(offset)

                val remainingBytes = file.length() - offset
                // The last chunk may be short: a 2500000-byte file with size 1048576 at index 2
                // reads 402848 bytes. An offset past the end gives a negative size, and the outer
                // catch then returns null.
                val readSize = minOf(chunkSize.toLong(), remainingBytes).toInt()

                val buffer = ByteArray(readSize)
                raf.readFully(buffer)

                val md5 = try {
                    val md5Digest = MessageDigest.getInstance("MD5").digest(buffer)
                    // Each byte becomes two lowercase hex digits, so the hash has 32 characters;
                    // if MD5 fails, the chunk is still returned with an empty hash.
                    md5Digest.joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    LogUtil.warn("SmartUpload", "MD5 计算失败: ${e.message}")
                    ""
                }

                ChunkData(
                    hash = md5,
                    size = readSize,
                    data = buffer,
                )
            }
        } catch (e: Exception) {
            // Any failure to open, seek or read is logged and gives null instead of a chunk.
            LogUtil.e("SmartUpload", "读取分片失败: ${e.message}")
            null
        }
    }

    override fun sendChunk(
        sessionId: String,
        chunkIndex: Int,
        totalChunks: Int,
        chunkData: ByteArray,
        chunkSize: Int,
        chunkHash: String,
        requestId: String?,
    ) {
        // The whole chunk is encoded, while chunkSize is passed on exactly as the caller gives it.
        val base64Data = Base64.getEncoder().encodeToString(chunkData)
        EltaTecApplication.webSocketClient.sendEvent(
            SmartUploadChunkResponse(sessionId, chunkIndex, totalChunks, base64Data, chunkSize, chunkHash, requestId),
            "smart_upload_chunk_response",
            false,
        )
    }

    override fun retryChunk(chunkIndex: Int, reason: Int, sessionId: String) {
        EltaTecApplication.webSocketClient.sendEvent(
            SmartUploadRetryRequest(sessionId, "retry_chunk", chunkIndex, reason),
            "smart_upload_retry",
            true,
        )
    }

    override fun requestStatus(sessionId: String) {
        // A blank session id sends nothing.
        if (sessionId.isBlank()) return
        EltaTecApplication.webSocketClient.sendEvent(
            SmartUploadStatusRequest(sessionId),
            "smart_upload_status",
            true,
        )
    }

    override fun cancelUpload(sessionId: String) {
        EltaTecApplication.webSocketClient.sendEvent(
            SmartUploadCancelRequest(sessionId),
            "smart_upload_cancel",
            true,
        )
    }

    override fun getChunkFile(chunkIndex: Int, sessionId: String): File? {
        // Null when the session is not registered or the index was never registered for it.
        return chunkFilesBySession[sessionId]?.get(chunkIndex)
    }

    override fun takePendingFiles(): List<File>? {
        // A one-time handoff: the list is cleared along with the request id, so a second call
        // returns null.
        val files = pendingFiles
        pendingFiles = null
        pendingStartRequestId = null
        files?.let {
            LogUtil.d("SmartUpload", "获取创建会话的文件列表, 数量: ${it.size}")
        }
        return files
    }

    override fun clearPendingUpload() {
        pendingFiles = null
        pendingStartRequestId = null
    }

    override fun clearAll() {
        // Unlike removeSession, this drops every session's files and also the pending start state.
        chunkFilesBySession.clear()
        pendingFiles = null
        pendingStartRequestId = null
        LogUtil.d("SmartUpload", "已清空所有分片文件")
    }

    override fun removeSession(sessionId: String) {
        chunkFilesBySession.remove(sessionId)
        LogUtil.d("SmartUpload", "已清理分片文件会话: $sessionId")
    }
}
