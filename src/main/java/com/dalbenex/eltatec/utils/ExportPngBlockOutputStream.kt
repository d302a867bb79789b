/*
 * Collects written bytes in a 32,768-byte buffer and writes each full buffer as an IDAT chunk
 * through writeChunk. Any partial remainder goes out only on flush, so callers must flush after
 * the last write.
 */
package com.dalbenex.eltatec.utils

import java.io.DataOutputStream
import java.io.OutputStream

// Buffers image data and writes it out as IDAT chunks.
class ExportPngBlockOutputStream(
    private val output: DataOutputStream
) : OutputStream() {

    val bytes = ByteArray(32_768)
    var count = 0

    override fun write(value: Int) {
        bytes[count++] = value.toByte()
        if (count == bytes.size) flush()
    }

    override fun write(source: ByteArray, offset: Int, length: Int) {
        var read = offset
        var remaining = length
        while (remaining > 0) {
            // Copies no more than the free buffer space, so a 40,000-byte write emits one full
            // chunk and keeps 7,232 bytes buffered.
            val copy = minOf(remaining, bytes.size - count)
            source.copyInto(bytes, count, read, read + copy)
            count += copy
            read += copy
            remaining -= copy
            if (count == bytes.size) flush()
        }
    }

    override fun flush() {
        if (count > 0) {
            output.writeChunk("IDAT", bytes, count)
            count = 0
        }
    }
}
