package com.dalbenex.eltatec.utils

import java.io.IOException
import okio.Buffer
import okio.ForwardingSource
import okio.Source

/** Reads an encoded image through [delegate], failing once more than [limit] bytes were read. */
class HdrEncodedSource(delegate: Source) : ForwardingSource(delegate) {
    var limit = Long.MAX_VALUE
    private var total = 0L

    override fun read(sink: Buffer, byteCount: Long): Long {
        val read = super.read(sink, byteCount)
        if (read > 0) {
            total += read
            if (total > limit) throw IOException("Encoded image larger than $limit bytes")
        }
        return read
    }
}
