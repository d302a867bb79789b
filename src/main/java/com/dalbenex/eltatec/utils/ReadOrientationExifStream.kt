/*
 * Wraps an input stream so that available() reports a large count until a read hits end of stream,
 * and zero after that.
 */
package com.dalbenex.eltatec.utils

import java.io.FilterInputStream
import java.io.InputStream

internal class ReadOrientationExifStream(stream: InputStream) : FilterInputStream(stream) {

    private var eof = false

    /**
     * Reports zero only after a read returned -1; before that, the count does not reflect the
     * bytes actually left.
     */
    override fun available(): Int = if (eof) 0 else 1073741824

    override fun read(): Int {
        return super.read().also { byte ->
            if (byte == -1) {
                eof = true
            }
        }
    }

    override fun read(buffer: ByteArray, byteOffset: Int, byteCount: Int): Int {
        return super.read(buffer, byteOffset, byteCount).also { bytesRead ->
            if (bytesRead == -1) {
                eof = true
            }
        }
    }
}
